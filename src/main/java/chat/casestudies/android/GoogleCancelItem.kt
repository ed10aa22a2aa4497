/*
 * Shows the google_wait text and a button whose click calls the model's cancelGoogle, both
 * labelled through word.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.GoogleCancelItem(model: AppModel) {
    Text(text = word("google_wait"))
    TextButton(onClick = model::cancelGoogle) { Text(text = word("cancel")) }
}
