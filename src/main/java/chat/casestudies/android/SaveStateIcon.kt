/*
 * Draws a 16dp icon showing whether an item is saved: a check tinted with the ground color when
 * saved, and otherwise an outlined bookmark in the text color.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SaveStateIcon(
  private val isSaved: Boolean,
) {
  @Composable operator fun invoke() {
    // The content description follows the same flag, so accessibility services read the label for
    // the current state.
    Icon(
      imageVector = if (isSaved) Icons.Outlined.Check else Icons.Outlined.BookmarkBorder,
      contentDescription = word(if (isSaved) "saved" else "saveToWall"),
      modifier = Modifier.size(16.dp),
      tint = if (isSaved) AppInk.ground else AppInk.text,
    )
  }
}
