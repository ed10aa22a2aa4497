package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Lazy list item that lays out the hero, supporting links and sources in one column.
 */
internal class CaseDetailItem(
  private val mediaBefore: String?,
  private val detail: CaseDetail,
) : Function3<LazyItemScope, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyItemScope,
    composer: Composer,
    changed: Int,
  ) {
    // widthIn comes before fillMaxWidth, so the column fills the width but never exceeds 680dp.
    Column(
      verticalArrangement = Arrangement.spacedBy(16.dp),
      horizontalAlignment = Alignment.Start,
      modifier = Modifier.widthIn(max = 680.dp).fillMaxWidth(),
      content = { _: ColumnScope ->
        // The hero row is only shown when no media is placed before the body.
        if (mediaBefore == null) {
          detail.hero?.let { LegacyHeroRow(it, composer = composer, changed = 0) }
        }
        if (detail.supportingLinks.isNotEmpty()) {
          // This heading is skipped when there are no supporting links; the sources heading always
          // shows, even with no sources.
          LegacySectionHead(word("supportingLinks", composer, 6), composer, 0)
        }
        for (resource in detail.supportingLinks) {
          ReaderResourceRow(resource, composer, 0)
        }
        LegacySectionHead(word("sources", composer, 6), composer, 0)
        for (source in detail.sources) {
          LegacySourceRow(source, composer, 0)
        }
      },
      composer = composer,
      changed = 0x36,
    )
  }
}
