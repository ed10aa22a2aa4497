/*
 * Handles a chapter tap: closes the panel, then bumps a lesson counter or scrolls the list to the
 * chapter.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ChapterTapAction(
    private val chapter: NativeReaderChapter,
    private val scope: CoroutineScope,
    private val panel: MutableState<String?>,
    private val lessonRequest: MutableIntState,
    private val list: LazyListState,
    private val bodyChapters: List<NativeReaderChapter>,
) : () -> Unit {
    override fun invoke() {
        panel.value = null
        // Other roles scroll to one past their bodyChapters index: position 2 gives item 3, an
        // unmatched key gives item 0.
        if (chapter.role == "lesson") lessonRequest.intValue += 1
        else scope.launch { list.animateScrollToItem(bodyChapters.indexOfFirst { it.key == chapter.key } + 1) }
    }
}
