/*
 * Lays out the closing part of a case detail as one column with 16dp between children, filling the
 * width up to 680dp: an optional hero, then the supporting links under a heading, then the sources
 * under a heading.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CaseDetailItem(
  private val mediaBefore: String?,
  private val detail: CaseDetail,
) {
  @Composable operator fun invoke(
    scope: LazyItemScope,
  ) {
    Column(
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start,
      modifier = Modifier.widthIn(max = 680.dp).fillMaxWidth(),
      content = {
        // The hero row is only shown when no media is placed before the body.
        if (mediaBefore == null) {
          detail.hero?.let { LegacyHeroRow(it) }
        }
        if (detail.supportingLinks.isNotEmpty()) {
          // This heading is skipped when there are no supporting links, but the sources heading
          // below is drawn even when there are no sources.
          LegacySectionHead(word("supportingLinks"))
        }
        for (resource in detail.supportingLinks) {
          // Supporting links reuse the same row layout as the hero.
          LegacyHeroRow(resource)
        }
        LegacySectionHead(word("sources"))
        for (source in detail.sources) {
          LegacySourceRow(source)
        }
      },
    )
  }
}
