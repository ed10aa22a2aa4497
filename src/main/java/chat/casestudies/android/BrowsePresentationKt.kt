@file:JvmName("BrowsePresentationKt")

package chat.casestudies.android

internal fun presentBrowse(
    current: BrowseRequest,
    completed: BrowseRequest?,
    total: Int,
    loading: Boolean,
    failed: Boolean,
    hasItems: Boolean,
): BrowsePresentation {
    // Results of an older request show nothing and keep pending true until one matches.
    val matches = completed == current
    return BrowsePresentation(
        showItems = matches && hasItems,
        count = total.takeIf { matches && (!failed || hasItems) },
        pending = !matches || loading,
        showError = matches && failed,
    )
}
