/*
 * Pairs a run of text with an optional URL that defaults to null.
 */
package chat.casestudies.android

data class CaseCitationRun(
    val text: String,
    val url: String? = null,
)
