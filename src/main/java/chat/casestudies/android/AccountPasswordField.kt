/*
 * Renders the password input as a lazy-list item, writing each edit straight into the shared
 * password state. A shared reveal flag picks between masked and plain display, and the trailing
 * icon button flips that flag.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

internal class AccountPasswordField(
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val password: MutableState<String>,
    private val reveal: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The visual transformation only changes how the text is drawn; password.value always
        // holds the characters exactly as typed, masked or not.
        NativeAccountField(
            value = password.value,
            onValue = { password.value = it },
            label = word("authPassword"),
            visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
            keyboardActions =
                KeyboardActions(
                    onDone = {
                        focus.clearFocus()
                        keyboard?.hide()
                    },
                ),
            trailingIcon = {
                IconButton(onClick = { reveal.value = !reveal.value }) {
                    // The icon shows what a tap will do: VisibilityOff while the text is visible,
                    // Visibility while it is masked.
                    PasswordRevealIcon(reveal)
                }
            },
        )
    }
}
