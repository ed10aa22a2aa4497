/*
 * A single rendered line: its runs, heading level and bullet prefix.
 */
package chat.casestudies.android

data class AnswerLine(
    val runs: List<AnswerRun>,
    val heading: Int = 0,
    val prefix: String = "",
)
