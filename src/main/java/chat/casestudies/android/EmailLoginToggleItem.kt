/*
 * Renders a lazy-list row whose text button flips a caller-owned boolean state, with an arrow icon
 * that shows the current state.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.EmailLoginToggleItem(emailLogin: MutableState<Boolean>) {
    // Each tap inverts the value read at click time, so the flag alternates on every press.
    TextButton(onClick = { emailLogin.value = !(emailLogin.value) }) {
        // Weight 1 inside the button's row lets the label fill the spare width, pushing the icon
        // to the row's end.
        Text(text = word("emailSignIn"), modifier = Modifier.weight(1f))
        Icon(
            imageVector = (if (emailLogin.value) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore),
            contentDescription = null,
        )
    }
}
