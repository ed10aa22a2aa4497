/*
 * Shows a small local-library caption and a text button that switches the model's tab to
 * "account".
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.WallLocalLibraryItem(model: AppModel) {
    Text(word("localLibrary"), style = MaterialTheme.typography.bodySmall)
    // The click lambda is remembered per model and rebuilt only when the model instance changes.
    TextButton(
        onClick = remember(model) { { model.tab = "account" } }
    ) { Text(word("localLibraryAction")) }
}
