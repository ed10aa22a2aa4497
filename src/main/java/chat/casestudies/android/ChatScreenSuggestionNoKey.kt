package chat.casestudies.android

/**
 * Always returns null and ignores the item it is given.
 */
object `MainActivityKt$ChatScreen$lambda$148$lambda$136$lambda$135$$inlined$items$default$5` : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
