/*
 * Renders a chapter's body in the reader style, passing on the case's source URLs and sending
 * citation taps back to the caller.
 */
package chat.casestudies.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.em

internal class ChapterBodyText(
  private val chapter: NativeReaderChapter,
  private val detail: CaseDetail,
  private val typeScale: Float,
  private val proseLocale: String,
  private val onCitation: (Int) -> Unit,
) {
  @Composable operator fun invoke() {
    // The size argument is typeScale times 18, so a scale of 1.2 gives 21.6; the 2em line height
    // is twice the font size.
    CaseBodyText(
      body = chapter.body,
      sources = detail.sources.map { it.url },
      style = legacyArchivoStyle(
        typeScale * 18f,
        weight = 600,
        width = 100,
        locale = proseLocale,
      ).copy(lineHeight = 2f.em),
      onCitationClick = onCitation,
      color = AppInk.text,
    )
  }
}
