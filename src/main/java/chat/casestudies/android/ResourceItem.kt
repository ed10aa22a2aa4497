package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Wraps LegacyHeroRow so it can be emitted as a lazy item.
 */
@Composable fun LazyItemScope.ResourceItem(resource: CaseResource) {
    LegacyHeroRow(resource)
}
