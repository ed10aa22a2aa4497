package chat.casestudies.android

internal class ItemContentTypeLookup(contentType: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {
    private val contentType: (Any?) -> Any? = contentType
    private val items: List<Any?> = items
    /**
     * Returns the content type of the item at index, which must be in range.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
