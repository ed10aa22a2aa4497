package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

// The saved tab: a signed-in wall of saved cases and pinned chats (with the synced library under "earlier"),
// or a guest's local library of saved cases and finished chats.
@Composable
internal fun WallScreen(model: AppModel) {
    val editing = remember { mutableStateOf(false) }
    val remove = remember { mutableStateOf<WallEntry?>(null) }
    val showLegacy = remember { mutableStateOf(false) }
    val configuration = LocalConfiguration.current
    val columns = NativeLayout(configuration.screenWidthDp.toFloat(), configuration.screenHeightDp.toFloat(), configuration.fontScale).wallColumns
    val signedIn = model.userId != null
    val rows = model.wall.filter { it.kind != "chat" }.chunked(columns)
    val chats = model.wall.filter { it.kind == "chat" }
    val savedRows = model.saved.chunked(columns)
    val library = !signedIn || showLegacy.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { WallTitleRow(model, editing)() }
        item { Column { WallLedeItem(model) } }
        if (signedIn) {
            if (model.wallOffline) item { WallLocaleLabel(model, "offlineCopy") }
            model.wallMessage?.let { message -> item { WallLocaleLabel(model, message) } }
            items(rows.size) { i -> WallRowItem(rows, columns, model, editing, remove)(this, i) }
            items(chats.size) { i ->
                val entry = chats[i]
                WallChatCard(
                    entry.conversationQuestion, entry.archives,
                    remember(model, entry) { WallResumeEntryAction(model, entry) },
                    if (editing.value) remember(entry) { WallRemoveEntryFromListAction(entry, remove) } else null,
                    entry.conversationTurns
                )
            }
            item { Column { SyncItem(model)(this@item); Meta(model.syncStatus) } }
            item { WallEarlierLibraryItem(showLegacy) }
        } else item { Column { WallLocalLibraryItem(model) } }
        if (library) {
            items(savedRows.size) { i ->
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    savedRows[i].forEach { card ->
                        Box(Modifier.weight(1f)) {
                            NativeWallCase(card, remember(model, card) { WallCaseOpen(model, card) })
                            if (editing.value) IconButton(remember(model, card) { WallCaseToggle(model, card) }, Modifier.align(Alignment.TopEnd)) { wallRemoveIcon() }
                        }
                    }
                    if (savedRows[i].size < columns) Spacer(Modifier.weight(1f))
                }
            }
            items(model.conversations.size) { i -> WallChatItem(model.conversations, i, model, editing) }
        }
        // The same count as the lede: the wall when signed in, the local library for a guest.
        if (if (signedIn) model.wall.isEmpty() else model.saved.isEmpty() && model.conversations.isEmpty()) item { Column { WallEmptyItem(model) } }
    }
    // Removing a wall entry asks first; the entry stays until the server confirms.
    remove.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { remove.value = null },
            confirmButton = { TextButton({ remove.value = null; model.removeWall(entry.id) }) { Text(word("remove")) } },
            dismissButton = { TextButton({ remove.value = null }) { Text(word("cancel")) } },
            title = { Text(word("wallRemoveAsk")) },
            text = { Text(entry.title) }
        )
    }
}
