/*
 * Renders a full-width outlined button with 12dp rounded corners for a lazy list item; a tap opens
 * the account site's signin page in signup mode, in the model's locale.
 */
package chat.casestudies.android

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.AccountSignUpButton(context: Context, model: AppModel) {
    OutlinedButton(
        onClick = { openWeb(context, "${model.accountUrl}/web/signin?mode=signup&lang=${model.locale}") },
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    ) { Text(word("authSignUp")) }
}
