/*
 * Draws one row of a lazy wall list, where each entry becomes an equal-width cell showing either a
 * case card or a note. The class gets its rows already split into lists and is invoked with the
 * row index. The editing flag and the pending-removal entry are shared mutable state, and reading
 * editing during composition makes rows recompose when it flips.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WallRowItem(
    private val items: List<List<WallEntry>>,
    private val wallColumns: Int,
    private val model: AppModel,
    private val editing: MutableState<Boolean>,
    private val remove: MutableState<WallEntry?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall inside items. For example, with wallColumns 3, a final row of 2
        // entries gets one trailing Spacer, and a row longer than wallColumns gets none because
        // repeat skips negative counts.
        val row = items[index]
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            row.forEach { item ->
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A null card falls back to a note, with a null body shown as empty text.
                    item.card?.let { card ->
                        val onOpen = remember(model, item) { WallOpenCardAction(model, item) }
                        NativeWallCase(card, onOpen)
                    } ?: NativeWallNote(item.title, item.body.orEmpty())
                    if (editing.value) {
                        // Keyed only on item, and it hands the shared remove state to the action.
                        val onRemove = remember(item) { WallRemoveEntryAction(item, remove) }
                        IconButton(
                            onClick = onRemove,
                            modifier = Modifier.align(Alignment.TopEnd)
                        ) { wallRemoveIcon() }
                    }
                }
            }
            // A short last row is padded so its cells keep the column width.
            repeat(wallColumns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/**
 * Uses word("remove") as the icon's accessibility description.
 */
@Composable
internal fun wallRemoveIcon() = Icon(Icons.Outlined.Close, word("remove"))
