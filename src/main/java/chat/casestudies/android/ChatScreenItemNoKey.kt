package chat.casestudies.android

/**
 * Always returns null and ignores the item it is given.
 */
object `MainActivityKt$ChatScreen$5$invoke$lambda$3$lambda$2$$inlined$items$default$1` : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
