/*
 * Adds one lazy-list item with a settings heading and two rows showing the current language and
 * appearance. Tapping a row only sets the matching caller-owned flag to true.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val AccountScreenSettingsItem: LazyListScope.(
    model: AppModel,
    showLanguages: MutableState<Boolean>,
    showAppearance: MutableState<Boolean>,
) -> Unit = { model, showLanguages, showAppearance ->
        item {
            Meta(
                word("settings"),
                Modifier.padding(bottom = 10.dp),
            )
            NativeSettingsGroup {
                SettingsRow(
                    label = word("language"),
                    value = languageNames.getOrElse(supportedLocales.indexOf(model.locale)) { "English" },
                    onClick = { showLanguages.value = true },
                )
                SettingsRow(
                    label = word("appearance"),
                    value = word("appearance${model.appearance.replaceFirstChar { it.uppercase() }}"),
                    onClick = { showAppearance.value = true },
                )
            }
        }
    }
