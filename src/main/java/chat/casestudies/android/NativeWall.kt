/*
 * Three composables draw wall cards: one for a saved case, one for a text note and one for a chat.
 * The case and note cards share a 6 dp sheet look, with a shadow, a clip, a sheet background and a
 * minimum height of 160 dp. The chat card instead uses a bordered surface with a 14 dp radius. The
 * case and chat cards pass their onClick to nativeTap, while the note card takes no tap handler.
 * Archive strings go through brand() for a colour swatch and host text.
 */
package chat.casestudies.android

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A wall card for a saved case. */
@Composable
internal fun NativeWallCase(card: CaseCard, onClick: () -> Unit) {
    // One value serves as the corner radius, the shadow elevation and the header row gap.
    val radius = 6.dp
    // The shadow comes before the clip so it is drawn outside the clipped shape. nativeTap comes
    // before padding so the padded area is tappable too.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 160.dp)
            .shadow(elevation = radius, shape = RoundedCornerShape(radius))
            .clip(RoundedCornerShape(radius))
            .background(AppInk.sheet)
            .nativeTap(onClick = onClick)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(radius),
        ) {
            // The swatch colour and the host label below both come from brand(card.archive), which
            // is called once for each.
            Box(modifier = Modifier.size(8.dp).background(brand(card.archive).color))
            Text(
                text = brand(card.archive).host,
                modifier = Modifier.weight(1f),
                color = AppInk.sheetMute,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = labelStyle(),
            )
            // A null contentDescription marks the bookmark as decorative.
            Icon(Icons.Outlined.Bookmark, null, Modifier.size(13.dp), tint = AppInk.sheetMute)
        }
        // The title and the note below both take card.locale for their text style.
        Text(card.title, color = Ink, style = archivoStyle(16f, 600, locale = card.locale))
        // The note is used if it is not blank, otherwise tradeOut if that is not blank, otherwise
        // summary even when it is blank. For example, a note of "  " with a tradeOut of "x" shows
        // "x".
        val note = card.note?.takeIf(String::isNotBlank)
            ?: card.tradeOut.takeIf(String::isNotBlank)
            ?: card.summary
        // The summary fallback can itself be blank, so this check hides the text when all three
        // sources are empty.
        if (note.isNotBlank()) {
            Text(
                text = note,
                color = AppInk.sheetMute,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
                style = readingStyle(14f, locale = card.locale),
            )
        }
    }
}

/** A wall card for a text note. */
@Composable
internal fun NativeWallNote(title: String, body: String) {
    val radius = 6.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 160.dp)
            .shadow(elevation = radius, shape = RoundedCornerShape(radius))
            .clip(RoundedCornerShape(radius))
            .background(AppInk.sheet)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // No locale is passed here, unlike in the case card.
        Text(title, color = Ink, style = archivoStyle(16f, 600))
        // The body is skipped when it is blank or equal to the title. A title of "Hi" with a body
        // of "Hi" shows only the title.
        if (body.isNotBlank() && body != title) {
            Text(body, color = AppInk.sheetMute, style = readingStyle(14f))
        }
    }
}

/** A wall card for a chat, with its archives and turn count. */
@Composable
internal fun WallChatCard(title: String, archives: List<String>, onClick: () -> Unit, onMore: (() -> Unit)?, turns: Int? = null) {
    val radius = 14.dp
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(radius))
            .background(AppInk.surface)
            .border(1.dp, AppInk.lineStrong, RoundedCornerShape(radius))
            .nativeTap(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            BrandMark(20)
            Meta(word("wallChatKind"), Modifier.weight(1f), AppInk.mute)
            // One swatch is drawn for each archive, in list order, and duplicates repeat.
            for (arch in archives) {
                Box(modifier = Modifier.size(8.dp).background(brand(arch).color))
            }
            // The remove button appears only when onMore is given, and it uses a 44 dp touch
            // target.
            if (onMore != null) {
                IconButton(onClick = onMore, modifier = Modifier.size(44.dp)) {
                    wallRemoveIcon()
                }
            }
        }
        Text(title, style = readingStyle(17f), color = AppInk.text, overflow = TextOverflow.Ellipsis, maxLines = 3)
        // Host names are joined with " · ". An empty archive list gives an empty string here.
        val source = archives.joinToString(" · ") { archive -> brand(archive).host }
        // A null turns value gives no label. A value of 1 uses the singular key, while 0 and every
        // other count use the plural key. The number is grouped for the current language.
        val turnLabel = turns?.let { "${nativeGroupedInteger(it, LocalLanguage.current)} ${word(if (it == 1) "chatTurn" else "chatTurns")}" }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // listOfNotNull drops only a missing turn label, not an empty source string.
            Text(
                text = listOfNotNull(source, turnLabel).joinToString(" · "),
                modifier = Modifier.weight(1f),
                color = AppInk.mute,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = labelStyle(),
            )
            // The 148 dp width cap makes the continue label wrap onto its two lines instead of
            // squeezing the metadata text.
            Text(
                word("chatContinue"),
                modifier = Modifier.widthIn(max = 148.dp),
                color = AppInk.text,
                maxLines = 2,
                style = labelStyle().copy(fontWeight = FontWeight.SemiBold),
            )
            // The arrow reuses radius, so it is drawn at 14 dp.
            Icon(Icons.Outlined.ArrowForward, null, Modifier.size(radius), tint = AppInk.text)
        }
    }
}
