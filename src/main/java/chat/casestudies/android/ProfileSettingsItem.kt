/*
 * Lays out the profile section as a heading and three rows for name, email and password. A tap on
 * a row only writes its key ("rename", "email" or "password") into the shared profileAction state,
 * and the caller acts on it.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileSettingsItem(
    private val model: AppModel,
    private val profileAction: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Meta(word("acctProfile"), Modifier.padding(bottom = 10.dp))
        NativeSettingsGroup {
            SettingsRow(
                word("authName"),
                model.handle.orEmpty(),
            ) { profileAction.value = "rename" }
            SettingsRow(
                word("authEmail"),
                model.email.orEmpty(),
            ) { profileAction.value = "email" }
            // The row shows a fixed mask in place of a value, and the model's password is not read
            // here.
            SettingsRow(
                word("authPassword"),
                "••••••••",
            ) { profileAction.value = "password" }
        }
    }
}
