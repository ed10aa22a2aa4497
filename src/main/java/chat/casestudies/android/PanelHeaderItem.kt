/*
 * Draws the panel's title and hint text, choosing reading-map wording when the panel is outline
 * and sources wording otherwise.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable fun LazyItemScope.PanelHeaderItem(
    panel: MutableState<String?>,
) {
    // Any value other than outline, including null, falls through to the sources strings.
    Text(word(if (panel.value == "outline") "reader.readingMap" else "sources"), color = Ink, style = legacyArchivoStyle(28f, 800, 62))
    Text(word(if (panel.value == "outline") "reader.mapHint" else "reader.sourcesHint"), modifier = Modifier.padding(top = 8.dp), color = AppInk.sheetMute, style = legacyReadingStyle(15f))
}
