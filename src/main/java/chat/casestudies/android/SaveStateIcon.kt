package chat.casestudies.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows a bookmark outline while unsaved and a check mark once isSaved is true.
 */
internal class SaveStateIcon(
  private val isSaved: Boolean,
) : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    // Content description and tint also follow isSaved, so the spoken label always matches the
    // drawn icon.
    Icon(
      imageVector = if (isSaved) Icons.Outlined.Check else Icons.Outlined.BookmarkBorder,
      contentDescription = word(if (isSaved) "saved" else "saveToWall", composer, 0),
      modifier = Modifier.size(16.dp),
      tint = if (isSaved) AppInk.getGround(composer, 6) else AppInk.getText(composer, 6),
      composer = composer,
      changed = 384,
    )
  }
}
