/*
 * Shows the focus-mode label inside a Row, with a small check icon before it only while focus
 * holds true; reading focus.value here makes the label recompose when that state changes.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.DetailScreenFocusLabel(
    focus: MutableState<Boolean>,
) {
    // A check mark marks the focus mode as active.
    if (focus.value) {
        // With a null description, accessibility services skip the check icon.
        Icon(Icons.Outlined.Check, null, Modifier.size(14.dp), AppInk.text)
    }
    Text(
        word("reader.focus"),
        color = AppInk.text,
        style = legacyLabelStyle()
    )
}
