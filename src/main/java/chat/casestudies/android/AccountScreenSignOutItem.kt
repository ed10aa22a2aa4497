/*
 * Adds one lazy-list item with two error-coloured buttons. Neither button acts directly: each only
 * writes caller-owned state that the caller reads to confirm sign-out or act on the profile.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState

internal val AccountScreenSignOutItem: LazyListScope.(
    showSignOut: MutableState<Boolean>,
    profileAction: MutableState<String?>,
) -> Unit = { showSignOut, profileAction ->
        item {
            TextButton(onClick = { showSignOut.value = true }) {
                    Text(
                        word("authSignOut"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                // Deletion is signalled by the exact string delete in profileAction rather than by
                // its own flag, so whatever reads profileAction must match that value.
                TextButton(onClick = { profileAction.value = "delete" }) {
                    Text(
                        word("deleteAccount"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
    }
