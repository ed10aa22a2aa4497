/*
 * Renders one chat message in a lazy list: a user message as a rounded tinted bubble, and any
 * other role as the brand mark beside selectable answer text, followed by reference cards grouped
 * by archive. Cards whose key appears in an earlier message of model.messages are skipped, and
 * tapping a card calls model.open.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.ChatMessageItem(index: Int, items: List<Message>, model: AppModel) {
    // The caller must pass an index inside items, or this lookup throws.
    val message = items[index]
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Only the exact role "user" gets the bubble; every other role takes the assistant branch.
        if (message.role == "user") {
            Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                UserMessageBody(message)
            }
        } else {
            // Blank content hides only the text row, so a reply with cards but whitespace text
            // still shows its cards.
            if (message.content.isNotBlank()) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    BrandMark(size = 27)
                    SelectionContainer { AssistantMessageText(message) }
                }
            }
            // Keys of cards already referenced by earlier messages; those cards are not shown again.
            val previousRefs =
                model.messages.takeWhile { it.id != message.id }.flatMap { it.references }.map { it.key }.toSet()
            // If no message has this id, every message counts as earlier. Example: keys A, B, C
            // with A seen before, B and C in archive X, gives one X group holding B then C.
            for ((archive, cards) in message.references.filter { it.key !in previousRefs }.groupBy { it.archive }) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        ArchiveIcon(brand(archive), size = 24)
                        Meta(brand(archive).host)
                    }
                    cards.forEach { card ->
                        Meta(word(if (card.strong) "askStrong" else "askWeak"))
                        NativeFileCard(card, { model.open(card) }, true)
                        // The note line appears only when the card has a non-null note.
                        card.note?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    }
}

@Composable
fun UserMessageBody(message: Message) = Text(message.content, Modifier.padding(14.dp), style = readingStyle(17f))

@Composable
fun AssistantMessageText(message: Message) = AnswerText(message.content)
