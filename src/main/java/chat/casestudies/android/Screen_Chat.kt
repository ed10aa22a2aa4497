package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

// The chat tab: archive picker, examples or the transcript, request-more rows, and the prompt bar;
// the earlier conversations open in a dialog. Merged into MainActivity.kt by the lead.
@Composable
fun ChatScreen(model: AppModel) {
    val prompt = rememberSaveable { mutableStateOf("") }
    val examples = remember { mutableStateOf(0L) }
    val history = remember { mutableStateOf(0L) }
    var field by remember { mutableStateOf(TextFieldValue()) }
    var dismissed by remember { mutableStateOf<String?>(null) }
    val one = model.chatArchives.singleOrNull() ?: "all"
    val color = model.chatArchives.singleOrNull()?.let { brand(it).color } ?: Yellow
    val messages = model.messages
    val answered = !model.chatting && messages.lastOrNull()?.role == "assistant"
    // A follow-up about the first case the last answer cites.
    val suggestion = messages.lastOrNull()?.references?.firstOrNull()?.takeIf { answered }?.let { word("askCase").replace("%s", it.title) }?.takeIf { it != dismissed }
    val send = { if (askable(prompt.value) && !model.chatting) { model.ask(prompt.value); prompt.value = "" } }
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BrandMark(size = 27)
            Spacer(Modifier.weight(1f))
            if (model.conversations.isNotEmpty()) IconButton({ history.value = 1L }) { Icon(Icons.Outlined.History, word("askHistory")) }
            if (messages.isNotEmpty()) {
                IconButton({ model.pinChat() }, enabled = !model.chatting) { Icon(if (model.pinnedChatId != null) Icons.Filled.PushPin else Icons.Outlined.PushPin, word("askPin")) }
                IconButton({ model.newChat() }) { Icon(Icons.Outlined.AddComment, word("askNewChat")) }
            }
        }
        NativeArchivePicker(model)
        val list = rememberLazyListState()
        // The newest message is scrolled into view when one is added or an answer arrives.
        LaunchedEffect(messages.size, answered) { if (messages.isNotEmpty()) list.scrollToItem(messages.size - 1) }
        LazyColumn(Modifier.weight(1f), list, contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (messages.isEmpty()) {
                val shown = listOf(0, 1, 2)
                items(shown.size, `MainActivityKt$ChatScreen$lambda$148$lambda$136$lambda$135$$inlined$items$default$2`({ it }, shown), `MainActivityKt$ChatScreen$lambda$148$lambda$136$lambda$135$$inlined$items$default$3`(`MainActivityKt$ChatScreen$lambda$148$lambda$136$lambda$135$$inlined$items$default$1`, shown)) { i ->
                    `MainActivityKt$ChatScreen$lambda$148$lambda$136$lambda$135$$inlined$items$default$4`(shown, one, prompt, examples)(this, i)
                }
                item { IconButton({ examples.value++ }) { Icon(Icons.Outlined.Refresh, word("refresh"), tint = AppInk.mute) } }
            }
            items(messages.size) { i -> ChatMessageItem(i, messages, model) }
            if (answered) {
                // Request more cases from each archive the question was asked of.
                val asked = archiveBrands.indices.filter { model.chatArchives.isEmpty() || archiveBrands[it].id in model.chatArchives }
                items(asked.size, `MainActivityKt$ChatScreen$lambda$148$lambda$136$lambda$135$$inlined$items$default$6`({ it }, asked), `MainActivityKt$ChatScreen$lambda$148$lambda$136$lambda$135$$inlined$items$default$7`(`MainActivityKt$ChatScreen$lambda$148$lambda$136$lambda$135$$inlined$items$default$5`, asked)) { i ->
                    val archive = archiveBrands[asked[i]]
                    val requested = archive.id in model.requestedArchives
                    TextButton({ model.requestMore(archive.id) }, enabled = !requested && archive.id !in model.requestingArchives) {
                        ArchiveIcon(archive, size = 20)
                        Text(if (requested) word("askRequested") else word("askRequestMore").replace("%s", archive.host), Modifier.padding(start = 10.dp).weight(1f), AppInk.dim, style = readingStyle(15f))
                    }
                }
            }
        }
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (model.chatting) Row(verticalAlignment = Alignment.CenterVertically) {
                Meta(model.chatProgress ?: word("askThinking"), Modifier.weight(1f))
                TextButton({ model.stop() }) { Icon(Icons.Outlined.Stop, null); Text(word("askStop")) }
            }
            model.chatError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = readingStyle(15f)) }
            model.wallMessage?.let { Meta(word(it)) }
            val value = if (field.text == prompt.value) field else TextFieldValue(prompt.value, TextRange(prompt.value.length))
            NativePromptBar(value, { field = it; prompt.value = it.text }, word("askPlaceholder"), color, if (one == "genius") Paper else Ink, askable(prompt.value) && !model.chatting, send, suggestion, { prompt.value = suggestion.orEmpty() }, { dismissed = suggestion })
        }
    }
    if (history.value != 0L) AlertDialog(
        onDismissRequest = { history.value = 0L },
        confirmButton = { TextButton({ history.value = 0L }) { Text(word("close")) } },
        title = { Text(word("askHistory")) },
        text = {
            LazyColumn {
                val listed = model.conversations.indices.toList()
                items(listed.size, `MainActivityKt$ChatScreen$5$invoke$lambda$3$lambda$2$$inlined$items$default$2`({ model.conversations[it].id }, listed), `MainActivityKt$ChatScreen$5$invoke$lambda$3$lambda$2$$inlined$items$default$3`(`MainActivityKt$ChatScreen$5$invoke$lambda$3$lambda$2$$inlined$items$default$1`, listed)) { i ->
                    `MainActivityKt$ChatScreen$5$invoke$lambda$3$lambda$2$$inlined$items$default$4`(listed, model, history)(this, i)
                }
            }
        },
    )
}
