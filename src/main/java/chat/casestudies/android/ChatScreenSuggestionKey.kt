package chat.casestudies.android

class `MainActivityKt$ChatScreen$lambda$148$lambda$136$lambda$135$$inlined$items$default$6`(
    private val key: (item: Int) -> Any,
    private val items: List<Int>,
) : Function1<Int, Any> {
    /**
     * Looks the item up by position first, so an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
