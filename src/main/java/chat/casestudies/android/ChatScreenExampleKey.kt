/*
 * Turns a lazy list index into the key of the item there.
 */
package chat.casestudies.android

class ChatScreenExampleKey(
    private val key: (item: Int) -> Any,
    private val items: List<Int>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
