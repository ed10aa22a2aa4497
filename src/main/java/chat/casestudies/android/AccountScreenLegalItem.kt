/*
 * Adds one lazy-list item to an account screen: a settings group with privacy and terms rows, each
 * passing the context and a fixed web address to openWeb, followed by a line showing the app's
 * version name.
 */
package chat.casestudies.android

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val AccountScreenLegalItem: LazyListScope.(
    context: Context,
) -> Unit = { context ->
        item {
            NativeSettingsGroup {
                SettingsRow(
                    label = word("authTermsPrivacy"),
                    onClick = { openWeb(context, "https://legal.example/privacy") },
                )
                SettingsRow(
                    label = word("authTermsTerms"),
                    onClick = { openWeb(context, "https://legal.example/terms") },
                )
            }
            // The version name comes from BuildConfig, so this line reflects the build that is
            // running.
            Meta(
                "ExampleApp · Android ${BuildConfig.VERSION_NAME}",
                Modifier.padding(top = 14.dp),
            )
        }
    }
