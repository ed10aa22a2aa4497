/*
 * Archive list header that forwards the total to NativeHomeHeader unchanged.
 */
package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable internal fun LazyItemScope.ArchiveHomeHeader(total: Int) {
  NativeHomeHeader(total)
}
