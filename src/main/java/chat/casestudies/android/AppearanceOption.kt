/*
 * Draws the label of one appearance option in a row, and checks it when it equals the model's
 * appearance.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun RowScope.AppearanceOption(option: String, model: AppModel) {
  // For example "dark" yields the key "appearanceDark".
  val name = option.replaceFirstChar { it.uppercase() }
  Text(("appearance" + name).word())
  if (option == model.appearance) {
    Icon(Icons.Outlined.Check, null)
  }
}
