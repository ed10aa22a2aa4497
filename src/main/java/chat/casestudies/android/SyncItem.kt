/*
 * Shows a sync section with a link that switches the model's tab to "saved", a ready caption, and
 * a button that runs syncLibrary and then loadWall.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class SyncItem(private val model: AppModel) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        TextButton(
            onClick = { model.tab = "saved" },
        ) { Text("☁ ${word("sync")}") }
        Text(word("syncReady"), style = MaterialTheme.typography.bodySmall)
        // The button is disabled while either syncing or chatting is set, and its label uses the
        // syncing key during a sync.
        TextButton(
            onClick = {
                model.syncLibrary()
                model.loadWall()
            },
            enabled = !model.syncing && !model.chatting,
        ) { Text(word(if (model.syncing) "syncing" else "sync")) }
    }
}
