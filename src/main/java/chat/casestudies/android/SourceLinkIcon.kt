/*
 * Shows a fixed up-right arrow icon for a case resource, labelled for accessibility by the
 * resource's own label.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SourceLinkIcon(
    private val hero: CaseResource,
) {
    @Composable operator fun invoke() {
        // A null label falls back to the "sources" word.
        Icon(
            Icons.Outlined.NorthEast,
            contentDescription = hero.label ?: word("sources"),
            modifier = Modifier.size(20.dp),
            tint = Ink,
        )
    }
}
