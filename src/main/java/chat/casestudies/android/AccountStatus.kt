/*
 * Shows the account header: a join prompt when userId is null, otherwise the handle, email and a
 * verified or unverified label.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.AccountStatus(model: AppModel) {
    // A missing handle or email shows as empty text; the signed-out title is drawn at 40f rather
    // than 44f.
    Text(if (model.userId == null) word("authJoin") else model.handle ?: "", style = archivoStyle(if (model.userId == null) 40f else 44f, 800, 62))
    if (model.userId != null) {
        Text(model.email ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
        Meta(word(if (model.verified) "acctVerified" else "acctUnverified"))
    }
}
