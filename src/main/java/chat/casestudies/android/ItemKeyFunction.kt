/*
 * Turns a list index into the key of that index's item.
 */
package chat.casestudies.android

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(
        items[index],
    )
}
