/*
 * Picks the eye icon and its spoken description from a shared reveal flag: while revealed it shows
 * the crossed-out eye with the hidePassword text, otherwise the open eye with showPassword.
 */
package chat.casestudies.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PasswordRevealIcon(reveal: MutableState<Boolean>) {
    Icon(
        imageVector = when (reveal.value) {
            true -> Icons.Outlined.VisibilityOff
            false -> Icons.Outlined.Visibility
        },
        contentDescription = word(if (reveal.value) "hidePassword" else "showPassword"),
    )
}
