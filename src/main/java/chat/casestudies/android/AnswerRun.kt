package chat.casestudies.android

/**
 * One styled span of an assistant answer.
 * @property bold is strong emphasis.
 * @property code is a `code span`.
 * @property url link target of the span, or null when it is not a link.
 */
data class AnswerRun(
  val text: String,
  val bold: Boolean = false,
  val code: Boolean = false,
  val url: String? = null,
)
