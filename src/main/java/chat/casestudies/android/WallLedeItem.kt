/*
 * Shows a large grouped chat count in the current language above a caption.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WallLedeItem(model: AppModel) {
    // With no userId the count is saved plus conversations, so 3 saved and 4 conversations show 7;
    // with a userId it is the wall size.
    Text(
        nativeGroupedInteger(if (model.userId == null) model.saved.size + model.conversations.size else model.wall.size, LocalLanguage.current),
        style = archivoStyle(56f, 800, 62)
    )
    Text(word("wallLedeChats"), style = MaterialTheme.typography.bodyLarge)
}
