/*
 * Maps an index to its item's content type; indexes outside items throw.
 */
package chat.casestudies.android

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(
        items[index],
    )
}
