/*
 * Draws one case card from a list as a full-width row whose tap hands that card to the stored
 * callback; invoke picks the card by index, then stacks a divider over a row holding the title and
 * a chevron.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Tappable row for one related case card; tapping passes the card to [onRelated].
 */
class CaseCardItem(
    private val items: List<CaseCard>,
    private val onRelated: (CaseCard) -> Unit,
) {
    /**
     * An index outside items makes the list lookup throw IndexOutOfBoundsException.
     */
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val card = items[index]
        // Width is capped at 680dp and otherwise fills the parent; the tap lambda is remembered on
        // onRelated and card, so a new one is built only when either changes.
        Column(
            modifier = Modifier
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .nativeTap(onClick = remember(onRelated, card) { { onRelated(card) } }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Placed first in the column, so every row gets a divider line above it.
            HorizontalDivider(color = AppInk.sheetLine)
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the title all the width left after the 16dp chevron and the
                // 12dp gap, so long titles wrap rather than push the icon out.
                Text(
                    card.title,
                    modifier = Modifier.weight(1f),
                    style = legacyArchivoStyle(16f),
                    color = Ink,
                )
                // Decorative, so it has no content description; the 3dp top padding shifts it down
                // against the top-aligned title.
                Icon(
                    Icons.Outlined.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.padding(top = 3.dp).size(16.dp),
                    tint = AppInk.sheetMute,
                )
            }
        }
    }
}
