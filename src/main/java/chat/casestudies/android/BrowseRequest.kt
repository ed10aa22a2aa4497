/*
 * Bundles every browse filter into one value, whose data-class equality decides whether shown
 * results still match.
 */
package chat.casestudies.android

internal data class BrowseRequest(
    val query: String = "",
    val archive: String = "",
    val locale: String = "en",
    val category: String = "",
    val era: String = "",
    val sort: String = "recent",
    val dial: Int? = null,
    val libraryScope: String = "guest",
)
