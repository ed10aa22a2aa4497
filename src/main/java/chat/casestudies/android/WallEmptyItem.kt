/*
 * Shows the empty-wall message with a rounded button that switches the model's tab to "browse".
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.WallEmptyItem(model: AppModel) {
    EmptyState(word("emptyWall"))
    // The click lambda is remembered per model and rebuilt only when a different model is passed.
    Button(onClick = remember(model) { { model.tab = "browse" } }, shape = RoundedCornerShape(12.dp)) { Text(word("browseLibrary")) }
}
