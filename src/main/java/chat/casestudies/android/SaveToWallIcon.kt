/*
 * Shows a bookmark icon for the detail's card, filled when the model reports the card is on the
 * wall and outlined otherwise.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SaveToWallIcon(
    private val model: AppModel,
    private val d: CaseDetail,
) {
    @Composable operator fun invoke() {
        // isOnWall is read for both the icon and the description, so the label key ("saved" or
        // "saveToWall") follows the same state as the drawn icon.
        Icon(
            if (model.isOnWall(d.card)) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
            contentDescription = word(if (model.isOnWall(d.card)) "saved" else "saveToWall"),
            modifier = Modifier.size(20.dp),
            tint = Ink,
        )
    }
}
