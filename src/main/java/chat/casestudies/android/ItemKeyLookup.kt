package chat.casestudies.android

internal class ItemKeyLookup(key: (Any?) -> Any, items: List<Any?>) : (Int) -> Any {
    private val key: (Any?) -> Any = key
    private val items: List<Any?> = items
    /**
     * Returns the key of the item at index, which must be in range.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
