/*
 * Shows one prose paragraph via CaseBodyText, which gets the paragraph, the URLs of
 * detail.sources, the style and onCitation exactly as this class received them.
 */
package chat.casestudies.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

internal class ProseParagraphWithCitations(
  private val paragraph: String,
  private val detail: CaseDetail,
  private val style: TextStyle,
  private val onCitation: (Int) -> Unit,
) {
  @Composable operator fun invoke() {
    // Source URLs are mapped from detail on every invocation, keeping the order of detail.sources.
    CaseBodyText(paragraph, detail.sources.map { it.url }, style, onCitation)
  }
}
