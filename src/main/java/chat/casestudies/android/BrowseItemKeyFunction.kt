package chat.casestudies.android

// Maps a list index to the key of the item at that index.
internal class BrowseItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * idx must be within items' bounds, otherwise items[idx] throws.
     */
    override fun invoke(idx: Int): Any = key(items[idx])
}
