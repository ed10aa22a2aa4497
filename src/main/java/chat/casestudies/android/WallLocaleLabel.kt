/*
 * Renders the given text through ui with the model's locale, in the theme's small body style.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.WallLocaleLabel(model: AppModel, text: String) {
    Text(ui(model.locale, text), style = MaterialTheme.typography.bodySmall)
}
