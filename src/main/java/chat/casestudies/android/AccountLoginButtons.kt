/*
 * Draws the sign-in button and a web sign-in link as one lazy-list item, working on username,
 * password, busy and error state that it shares with the rest of the form. A tap sets busy, clears
 * any old error and the focus, then runs model.login in the given coroutine scope. The busy flag
 * both disables the button and swaps its label until that coroutine ends.
 */
package chat.casestudies.android

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountLoginButtons(
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val username: MutableState<String>,
    private val context: Context,
    private val busy: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val loginError: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The button is enabled only when no login is running, the username has a non-blank
        // character and the password is not empty; for example, a username of "  " keeps it
        // disabled.
        Button(
            onClick = {
                busy.value = true
                loginError.value = null
                focus.clearFocus()
                scope.launch {
                    try {
                        // Only the username is trimmed; the password is sent exactly as typed, so
                        // leading or trailing spaces stay part of it.
                        model.login(username.value.trim(), password.value)
                        // The password is cleared only after a successful login, so after a
                        // failure it stays in the field for another try.
                        password.value = ""
                    } catch (e: Exception) {
                        // The exception's message becomes the shared error text that the form can
                        // show.
                        loginError.value = e.message
                    } finally {
                        // This runs on success and failure alike, so the button is re-enabled
                        // whichever way login ends.
                        busy.value = false
                    }
                }
            },
            enabled = !busy.value && username.value.isNotBlank() && password.value.isNotEmpty(),
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
            shape = RoundedCornerShape(12.dp),
            content = { Text(if (busy.value) word("authChecking") else word("authSignin")) },
        )
        // The link is built by appending "/signin" to the model's account URL.
        TextButton(onClick = { openWeb(context, "${model.accountUrl}/signin") }, content = { Text(word("authWebSignin")) })
    }
}
