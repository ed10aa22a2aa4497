/*
 * Shows a message passed through ui with the model's locale, drawn in the theme's error color.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ErrorItem(model: AppModel, message: String) {
    Text(text = ui(model.locale, message), color = MaterialTheme.colorScheme.error)
}
