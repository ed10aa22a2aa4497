/*
 * Binds a caller-owned text state to NativeAccountField: each edit writes the new string back into
 * the state, which supplies the field's value on the next recomposition.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.UsernameItem(username: MutableState<String>) {
    NativeAccountField(
        value = username.value,
        onValue = { next -> username.value = next },
        label = word("authName"),
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
    )
}
