/*
 * Draws the confirm button of a profile dialog, enabled only when the input passes checks tied to
 * the action; a click runs model.updateProfile in a coroutine. The caller owns every MutableState
 * here. busy is raised before the launch and cleared in finally, so the button stays disabled
 * while a request is running.
 */
package chat.casestudies.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfileDialogButton(
    private val action: String,
    private val scope: CoroutineScope,
    private val model: AppModel,
    private val onDismiss: () -> Unit,
    private val busy: MutableState<Boolean>,
    private val value: MutableState<String>,
    private val consent: MutableState<Boolean>,
    private val old: MutableState<String>,
    private val error: MutableState<String?>,
    private val title: String,
) {
    @Composable
    operator fun invoke() {
        // Example: rename with "ab" fails, because the regex needs 3 to 20 characters from a–z,
        // 0–9 and _. password needs 10 to 200 characters and a non-empty old value. delete needs
        // consent.
        val enabled = !busy.value &&
            value.value.isNotBlank() &&
            (action != "delete" || consent.value) &&
            (action != "rename" || Regex("[a-z0-9_]{3,20}").matches(value.value)) &&
            (action != "password" || (value.value.length in 10..200 && old.value.isNotEmpty()))
        val onClick: () -> Unit = remember(scope, model, action, onDismiss) {
            {
                busy.value = true
                error.value = null
                scope.launch {
                    try {
                        // value and old are read when the coroutine runs. On success the dialog is
                        // dismissed; any Exception leaves its message in error.
                        model.updateProfile(action, value.value, old.value)
                        onDismiss()
                    } catch (e: Exception) {
                        error.value = e.message
                    } finally {
                        busy.value = false
                    }
                }
            }
        }
        TextButton(onClick, enabled = enabled) { Text(word(if (busy.value) "authChecking" else title)) }
    }
}
