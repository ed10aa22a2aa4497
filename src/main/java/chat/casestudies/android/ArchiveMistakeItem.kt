/*
 * Archive list row for the mistake archive's count and browse action.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable internal fun LazyItemScope.ArchiveMistakeItem(mistake: Archive?, onBrowse: (String) -> Unit) {
  // A null archive passes a null count.
  NativeMistakeHead(mistake?.count, remember(onBrowse) { { onBrowse("mistake") } })
}
