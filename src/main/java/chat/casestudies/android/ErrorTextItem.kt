package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Shows a fixed message taken at construction. A different message needs a new instance.
 */
private class ErrorTextItem(
    private val text: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        val dirty = changed
        // Nothing changed since the last composition: skip this group
        if (changed and 17 == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-1663796712, dirty, -1, "chat.casestudies.android.AccountScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MainActivity.kt:306)")
        }

        // The color comes from the current MaterialTheme color scheme rather than a fixed value.
        Text(text = text, color = MaterialTheme.colorScheme.error)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
