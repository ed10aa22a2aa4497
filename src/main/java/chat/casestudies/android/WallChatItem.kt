package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.WallChatItem(
    items: List<Conversation>,
    index: Int,
    model: AppModel,
    editing: MutableState<Boolean>
) {
    // Throws if index is outside items.
    val conversation = items[index]
    // onMore is null whenever editing is false; callbacks are rebuilt when model or conversation
    // changes.
    WallChatCard(
        title = conversation.title,
        archives = conversation.archives,
        onClick = remember(model, conversation) { WallConversationResume(model, conversation) },
        onMore = if (editing.value) remember(model, conversation) { WallConversationDelete(model, conversation) } else null,
        // only user-authored messages are counted; zero is shown as no count
        turns = conversation.messages.count { it.role == "user" }.takeIf { it > 0 }
    )
}
