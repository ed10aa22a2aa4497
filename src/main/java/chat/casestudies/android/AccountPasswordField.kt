package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Content for the password row. It reads and writes the shared password and reveal states, so
 * their owner sees every keystroke and every visibility toggle.
 */
private class AccountPasswordField(
    private val focus: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val password: MutableState<String>,
    private val reveal: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val dirty = changed
        // Nothing changed since the last composition: skip this group
        if (changed and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            // This early return happens before traceEventStart, so a skipped pass never leaves a
            // trace section open.
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(304577519, dirty, -1, "chat.casestudies.android.AccountScreen.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:304)")
        }

        // Masking is chosen on every recomposition. When reveal is false,
        // PasswordVisualTransformation shows bullets, but password.value still holds the typed
        // text.
        NativeAccountField(
            value = password.value,
            onValueChange = { password.value = it },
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
                    // Visibility while it is masked. A null description gives it no spoken label.
                    Icon(if (reveal.value) Icons.Default.VisibilityOff else Icons.Default.Visibility, null)
                }
            },
        )
        // This closes the section opened by traceEventStart above, so both checks must stay
        // paired.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
