package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Wraps ReaderResourceRow so it can be emitted as a lazy item.
 */
@Composable fun LazyItemScope.ResourceItem(resource: CaseResource) {
    ReaderResourceRow(resource)
}
