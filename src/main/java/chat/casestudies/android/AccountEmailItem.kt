/*
 * Shows the account email above a resend-verification button and an error line, all driven by two
 * flags that the caller owns. A tap sets resending, clears resendError and launches
 * resendVerificationJob on the given scope, handing it the model and both flags.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountEmailItem(
    private val model: AppModel,
    private val scope: CoroutineScope,
    private val resending: MutableState<Boolean>,
    private val resendError: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(model.email.orEmpty(), style = MaterialTheme.typography.bodySmall)
            // The flags change before the launch so the button disables on the next recomposition.
            // The label checks emailNotice first, so with emailNotice and resending both true it
            // reads acctResent. The button stays disabled while either flag is true.
            TextButton(
                onClick = {
                    resending.value = true
                    resendError.value = false
                    scope.launch { resendVerificationJob(model, resendError, resending) }
                },
                enabled = !resending.value && !model.emailNotice,
                content = {
                    Text(
                        word(
                            if (model.emailNotice) "acctResent"
                            else if (resending.value) "authChecking" else "acctResend",
                        ),
                    )
                },
            )
            if (resendError.value) {
                Text(
                    word("loadFailed"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}
