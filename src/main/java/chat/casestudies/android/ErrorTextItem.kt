/*
 * Shows a fixed message in the theme's error colour as one lazy-list item; the text is set once
 * when the item is built.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ErrorTextItem(
    private val text: String,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(text = text, color = MaterialTheme.colorScheme.error)
    }
}
