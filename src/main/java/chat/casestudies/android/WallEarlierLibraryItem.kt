/*
 * Renders a text button that flips the caller-owned showLegacy flag, and shows a collapse icon
 * while it is on and an expand icon while it is off.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.WallEarlierLibraryItem(
    showLegacy: MutableState<Boolean>
) {
    // The click lambda is remembered without keys, so the caller must pass the same MutableState
    // instance on every recomposition.
    TextButton(onClick = remember { { showLegacy.value = !showLegacy.value } }) {
        Text(word("earlierLibrary"))
        // The icon has no content description, so the button text is its only label.
        Icon(
            if (showLegacy.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
            contentDescription = null
        )
    }
}
