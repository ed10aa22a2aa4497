/*
 * Builds the action row of a case detail screen: a back button, a save toggle, a share button and,
 * when the case's hero yields a usable link, a play button. Closing and saving go to AppModel,
 * sharing starts an Android chooser from the given Context, and playing goes to the UriHandler.
 * The save icon is recomputed on each composition from model.saved, so it follows the model's
 * list.
 */
package chat.casestudies.android

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp

@Composable
internal fun DetailScreenActionRow(
    model: AppModel,
    detail: CaseDetail,
    context: Context,
    handler: UriHandler,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextButton(
            onClick = model::closeDetail,
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(0.dp)
        ) {
            Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = word("reader.back"))
        }
        IconButton(
            onClick = { model.saveCase(detail.card) },
            enabled = !model.wallBusy && !model.wallLoading
        ) {
            // A case counts as saved when any saved card has the same title, so two cases sharing
            // a title show the same state.
            val saved = model.saved.any { it.title == detail.card.title }
            Icon(
                if (saved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                contentDescription = word(if (saved) {
                    "reader.unsaveCase"
                } else {
                    "reader.saveCase"
                }),
                tint = if (saved) AppInk.text else AppInk.dim
            )
        }
        IconButton(
            onClick = {
                context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, detail.card.title + "\n" + detail.url)
                }, null))
            }
        ) {
            Icon(Icons.Filled.Share, contentDescription = word("reader.share"))
        }
        // The play button appears only when there is a hero and safeAnswerLink returns non-null
        // for its URL.
        detail.hero?.let { hero ->
            safeAnswerLink(hero.url)?.let { link ->
                IconButton(
                    // Opening the link is best-effort; failures are ignored.
                    onClick = { runCatching { handler.openUri(link) } }
                ) {
                    Icon(Icons.Outlined.PlayCircle, contentDescription = word("reader.playVideo"))
                }
            }
        }
    }
}
