/*
 * Builds the wall header row: a label that takes the spare width, a refresh button that reloads
 * the wall, and a button that flips the caller-owned editing flag. That flag is read again on
 * recomposition, which switches the label between the done and edit words.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class WallTitleRow(
    private val model: AppModel,
    private val editing: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        Row(Modifier, Arrangement.Start, Alignment.CenterVertically) {
            Meta(word("wallTitle"), Modifier.weight(1f))
            // Refresh is disabled while model.wallLoading is true, so this button cannot start a
            // second load while one is running.
            IconButton(model::loadWall, enabled = !model.wallLoading) { refreshIcon() }
            TextButton({ editing.value = !editing.value }) {
                Text(if (editing.value) word("done") else word("wallEdit"))
            }
        }
    }
}

/**
 * Uses word("refresh") as the icon's content description.
 */
@Composable
private fun refreshIcon() = Icon(Icons.Outlined.Refresh, word("refresh"))
