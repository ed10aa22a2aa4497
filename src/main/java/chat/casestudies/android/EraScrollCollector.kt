package chat.casestudies.android

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

/**
 * The moving flag makes selection happen once, when a scroll ends, not on every layout frame.
 */
internal class EraScrollCollector(
    private val stops: List<String>,
    private val model: AppModel,
) : FlowCollector<Pair<Boolean, LazyListLayoutInfo>> {
    private var moving = false

    override suspend fun emit(value: Pair<Boolean, LazyListLayoutInfo>) {
        val (scrolling, layout) = value
        if (scrolling) {
            moving = true
        } else if (moving) {
            // Scrolling stopped — select the era of the tick nearest the center.
            moving = false
            // This is the viewport midpoint in the same coordinates as item offsets.
            val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2
            val nearest = layout.visibleItemsInfo
                .minByOrNull { abs(it.offset + it.size / 2 - center) }
            // Nearest items whose index has no matching stop are ignored.
            nearest?.index?.takeIf { it in stops.indices }?.let { idx ->
                val era = stops[idx]
                // Skips the state write when this era is already selected.
                if (model.era != era) {
                    model.era = era
                }
            }
        }
    }
}
