/*
 * Draws the case detail controls from state that the caller owns through MutableState holders.
 * This class only writes openPanel and citedSource, and reads fontScale and focusOverlay to set
 * button labels and enabled states. The first row picks a panel or asks about the case through
 * model.askCase. The second row steps fontScale by 0.1 between 0.85 and 1.5 and toggles
 * focusOverlay. A browser button is added only when a source URL exists.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The action row and text-size row of the case detail screen, followed by a
 * button that opens the source case when the case has a source URL.
 */
internal class DetailScreenRowContent(
    private val detail: CaseDetail,
    private val model: AppModel,
    private val openPanel: MutableState<String>,
    private val citedSource: MutableState<Int?>,
    private val smallerLabel: String,
    private val fontScale: MutableState<Float>,
    private val largerLabel: String,
    private val focusOverlay: MutableState<Boolean>,
    private val boxScope: BoxScope,
    private val uriHandler: UriHandler,
) {

    @Composable
    operator fun invoke() {
        // Each button in this row has weight 1f, so the three buttons split the width evenly.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = { openPanel.value = "outline" }, modifier = Modifier.weight(1f)) {
                Text("Outline")
            }
            // citedSource is cleared before the panel opens, so the sources panel opens with no
            // cited source, and detailScreenScrollToCited has nothing to scroll to.
            TextButton(onClick = { citedSource.value = null; openPanel.value = "sources" }, modifier = Modifier.weight(1f)) {
                Text("Sources")
            }
            TextButton(onClick = { model.askCase(detail.card) }, modifier = Modifier.weight(1f)) {
                Text("Ask about this case")
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The new value is clamped at the floor, so 0.9 becomes 0.85 rather than 0.8. Once the
            // value reaches 0.85, the button disables.
            TextButton(
                onClick = { fontScale.value = (fontScale.value - 0.1f).coerceAtLeast(0.85f) },
                enabled = fontScale.value > 0.85f,
                modifier = Modifier.semantics { contentDescription = smallerLabel },
            ) { Text("A\u2212") }
            // The new value is clamped at the ceiling, so 1.45 becomes 1.5 rather than 1.55. At
            // 1.5, the button disables.
            TextButton(
                onClick = { fontScale.value = (fontScale.value + 0.1f).coerceAtMost(1.5f) },
                enabled = fontScale.value < 1.5f,
                modifier = Modifier.semantics { contentDescription = largerLabel },
            ) { Text("A+") }
            // The weighted spacer takes up the leftover width, which pushes the focus toggle to
            // the row's right edge.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { focusOverlay.value = !focusOverlay.value }) {
                // The label names what the next tap will do, not the current state.
                Text(if (focusOverlay.value) "Exit focus" else "Focus")
            }
        }
        // When sourceCaseUrl is null, this button is not composed at all.
        detail.sourceCaseUrl?.let { url ->
            // Failures to open the link are ignored.
            TextButton(onClick = { boxScope.runCatching { uriHandler.openUri(url) } }) {
                Text("Open in browser")
            }
        }
    }
}
