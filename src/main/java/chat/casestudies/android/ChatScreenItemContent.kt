/*
 * Draws one saved conversation as a list row: tapping resumes it and zeroes history, and the
 * trailing icon deletes it by id.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

class ChatScreenItemContent(
    private val items: List<Int>,
    private val model: AppModel,
    private val history: MutableState<Long>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Remembered per model and item, so recompositions reuse one handler; resume runs before
        // history is reset.
        val onClick = remember(model, item) { { model.resume(item); history.value = 0L } }
        // An item outside the conversations list draws nothing, since getOrNull gives null instead
        // of throwing.
        val conversation = model.conversations.getOrNull(item) ?: return
        // The weighted title takes the width the delete button leaves free.
        TextButton(
            onClick,
            content = {
                Text(conversation.title, Modifier.weight(1f), AppInk.text, maxLines = 2, style = readingStyle(16f))
                IconButton({ model.deleteConversation(conversation.id) }) { Icon(Icons.Outlined.Delete, word("delete"), tint = AppInk.mute) }
            },
        )
    }
}
