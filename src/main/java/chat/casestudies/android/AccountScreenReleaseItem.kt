/*
 * Adds one lazy-list item that lets the user ask the model for an update check, then reports the
 * result from the model's checkingRelease, checkedRelease and latestRelease state. The result area
 * appears only once checkedRelease is true. It then compares the latest release's version code
 * with the installed one.
 */
package chat.casestudies.android

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

internal val AccountScreenReleaseItem: LazyListScope.(
    model: AppModel,
    context: Context,
) -> Unit = { model, context ->
        item {
                // Disabled while checkingRelease is true, so a second check cannot be started
                // until the first clears that flag.
                TextButton(
                    onClick = model::checkUpdates,
                    enabled = !model.checkingRelease,
                ) { Text(word(if (model.checkingRelease) "checking" else "checkUpdate")) }
                if (model.checkedRelease) {
                    val release = model.latestRelease
                    when {
                        release == null -> Text(
                            word("updateUnknownNative"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Equal codes count as current: installed code 12 against release code 12
                        // shows up to date, while release code 13 falls through to the else
                        // branch.
                        release.versionCode <= BuildConfig.VERSION_CODE -> Text(
                            word("upToDate"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        else -> {
                            // The {v} placeholder in the text is replaced with the release's
                            // version string.
                            Text(
                                word("updateAvailableNative")
                                    .replace("{v}", release.version),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            OutlinedButton(onClick = { openWeb(context, release.url) }) {
                                Text(word("appRelease"))
                            }
                        }
                    }
                }
            }
    }
