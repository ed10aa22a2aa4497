/*
 * Renders one row of a lazy language list: the item at index i is an Int tag indexing both
 * languageNames and supportedLocales, and a full-width button shows that name, with a check when
 * the model's locale equals that tag's locale.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager

@Composable internal fun LazyItemScope.AccountLanguageItem(i: Int, items: List<Any?>, focus: FocusManager, model: AppModel, languages: MutableState<Boolean>) {
  // A non-Int item throws ClassCastException at this cast.
  val tag = items[i] as Int
  val select = remember(focus, model, tag) { LanguageSelectClick(focus, model, tag, languages) }
  TextButton(select, Modifier.fillMaxWidth()) {
    Text(languageNames[tag], Modifier.weight(1f))
    // Mark the language that is currently active
    if (model.locale == supportedLocales[tag]) {
      Icon(Icons.Outlined.Check, null)
    }
  }
}
