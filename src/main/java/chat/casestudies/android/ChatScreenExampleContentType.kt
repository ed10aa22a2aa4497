/*
 * Turns a lazy list index into the content type of the item stored there.
 */
package chat.casestudies.android

class ChatScreenExampleContentType(
    private val contentType: (item: Int) -> Any?,
    private val items: List<Int>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
