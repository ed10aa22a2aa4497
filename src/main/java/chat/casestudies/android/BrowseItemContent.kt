package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

// The items {} body: renders items[idx] as a CaseCardView with a remembered click handler.
internal class BrowseItemContent(
    private val items: List<Any?>,
    private val focus: FocusManager,
    private val model: AppModel
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        idx: Int
    ) {
        // Every entry in items must be a CaseCard, or this cast throws ClassCastException.
        val card = items[idx] as CaseCard
        // A new handler is built only when focus, model or card changes, so recompositions reuse
        // the same instance.
        val onOpen = remember(focus, model, card) { BrowseCardAction(focus, model, card) }
        CaseCardView(card, onOpen, onWall = model.isOnWall(card))
    }
}
