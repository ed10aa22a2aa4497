package chat.casestudies.android

// Maps a list index to the content type of the item at that index.
internal class BrowseItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * idx must be within items' bounds, otherwise items[idx] throws.
     */
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
