/*
 * Turns the current request, the last completed request and load flags into display flags, so
 * results from an older request are never shown and count as pending.
 */
package chat.casestudies.android

internal data class BrowsePresentation(
    val showItems: Boolean,
    val count: Int?,
    val pending: Boolean,
    val showError: Boolean,
)

internal fun presentBrowse(
    current: BrowseRequest,
    completed: BrowseRequest?,
    total: Int,
    loading: Boolean,
    failed: Boolean,
    hasItems: Boolean,
): BrowsePresentation {
    /**
     * Data-class equality compares every field, so changing any filter hides items until that
     * exact request completes.
     */
    val matches = completed == current
    return BrowsePresentation(
        showItems = matches && hasItems,
        count = total.takeIf { matches && (!failed || hasItems) },
        pending = !matches || loading,
        showError = matches && failed,
    )
}
