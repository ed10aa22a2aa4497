package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

// The items {} body: renders items[idx] as a NativeFileCard with a remembered click handler.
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
        NativeFileCard(card, onOpen, bookmarked = model.isOnWall(card))
    }
}

// Opening a card first drops the search field's focus, which also hides the keyboard.
internal class BrowseCardAction(private val focus: FocusManager, private val model: AppModel, private val card: CaseCard) : () -> Unit {
    override fun invoke() {
        focus.clearFocus()
        model.open(card)
    }
}
