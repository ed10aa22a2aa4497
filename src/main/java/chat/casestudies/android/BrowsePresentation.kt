package chat.casestudies.android

/**
 * count is null whenever the total should stay hidden.
 */
internal data class BrowsePresentation(
    val showItems: Boolean,
    val count: Int?,
    val pending: Boolean,
    val showError: Boolean,
)
