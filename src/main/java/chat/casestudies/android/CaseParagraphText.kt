/*
 * Renders one paragraph of a case detail with CaseBodyText, handing it the detail's source URLs
 * and passing onCitation through unchanged; it keeps no state between invocations.
 */
package chat.casestudies.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

internal class CaseParagraphText(
  private val paragraph: String,
  private val detail: CaseDetail,
  private val style: TextStyle,
  private val onCitation: (Int) -> Unit,
) {
  @Composable operator fun invoke() {
    // The URL list is rebuilt from detail.sources on each invocation, preserving source order.
    CaseBodyText(paragraph, detail.sources.map { it.url }, style, onCitation)
  }
}
