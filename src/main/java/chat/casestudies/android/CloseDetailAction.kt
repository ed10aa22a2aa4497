package chat.casestudies.android

/** Closes the currently open case detail. */
internal class CloseDetailAction(
    private val model: AppModel,
) : () -> Unit {
    /**
     * Wraps model.closeDetail() as a plain () -> Unit so it can be passed as a callback.
     */
    override fun invoke() {
        model.closeDetail()
    }
}
