/*
 * Acts as the click action for one language row: it applies the locale at its index to the model,
 * then sets the shared flag to false.
 */
package chat.casestudies.android

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class LanguageSelectClick(
    private val focus: FocusManager,
    private val model: AppModel,
    private val i: Int,
    private val languages: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        focus.clearFocus()
        // i must be a valid index into supportedLocales, or this lookup throws.
        model.setLanguage(supportedLocales[i])
        languages.value = false
    }
}
