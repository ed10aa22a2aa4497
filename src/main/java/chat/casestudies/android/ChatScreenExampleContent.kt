package chat.casestudies.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ChatScreenExampleContent(
    private val items: List<Int>,
    private val one: String,
    private val prompt: MutableState<String>,
    private val examples: MutableState<Long>,
) {
    @Composable operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // With the page at 2 and item 1, the key ends in (2 * 3 + 1) % 9 =
        // 7; non-negative inputs give 0 to 8.
        // Three examples per page, cycling through nine.
        val word = word(
            "askExamples.$one.${(examples.value * 3 + item) % 9}",
        )
        val color = AppInk.sheet
        val shape = RoundedCornerShape(12.dp)
        // Rebuilt when prompt or word changes, so a click uses the word currently
        // shown.
        val onClick = remember(prompt, word) { { prompt.value = word } }
        Surface(
            onClick,
            shape = shape,
            color = color,
            content = { Text(word, Modifier.padding(14.dp), AppInk.sheetInk, style = readingStyle(15f)) },
        )
    }
}
