package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Scrolls the evidence list to the cited source when the sources panel is
 * open and a source past the first two is cited.
 */
internal suspend fun detailScreenScrollToCited(
    evidenceState: LazyListState,
    d: CaseDetail,
    openPanel: MutableState<String>,
    citedSource: MutableState<Int?>,
) {
    if (openPanel.value == "sources" && citedSource.value != null) {
        val citedIdx = citedSource.value!!
        // Citations 1 and 2 never scroll the list.
        if (citedIdx <= 2) return
        val evidenceStart = 1 + (if (d.hero != null) 1 else 0) + d.supportingLinks.size
        // citedIdx is 1-based: with a hero and 3 supporting links, evidence starts at 5 and
        // citation 4 lands on item 8.
        val target = evidenceStart + citedIdx - 1
        evidenceState.scrollToItem(target)
    }
}
