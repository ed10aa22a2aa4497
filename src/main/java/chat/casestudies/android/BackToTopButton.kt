/*
 * Renders a button that clears the panel state to null and animates the list to its first item.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable fun LazyItemScope.BackToTopButton(
    scope: CoroutineScope,
    list: LazyListState,
    panel: MutableState<String?>,
) {
    // Keyed on scope and list so the same lambda is kept across recompositions.
    val onClick: () -> Unit = remember(scope, list) { { panel.value = null; scope.launch { list.animateScrollToItem(0) } } }
    TextButton(onClick = onClick) { }
}
