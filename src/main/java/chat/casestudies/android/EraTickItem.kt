/*
 * Renders one labelled tick of an era ruler inside a lazy list item: the era string at the given
 * index becomes a label, with five tick marks drawn below it. Tapping the column writes that era
 * into the shared model. The label is bolder and darker when the model's era equals this item's
 * era, so the highlight moves once the model's era changes.
 */
package chat.casestudies.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class EraTickItem(
    private val items: List<String>,
    private val model: AppModel,
    private val tickColor: Color,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val era = items[index]
        Column(
            modifier = Modifier
                .width(72.dp)
                .clickable { model.era = era },
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank era shows the localized all-years label, "before1940" shows as "< 1940", and
            // any other string is shown as it stands.
            val label = when {
                era.isBlank() -> word("allYears.tick")
                era == "before1940" -> "< 1940"
                else -> era
            }
            Text(
                text = label,
                style = labelStyle().copy(
                    fontWeight = if (era == model.era) FontWeight.SemiBold
                    else FontWeight.Medium,
                ),
                color = if (era == model.era) AppInk.text else AppInk.mute,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Canvas(modifier = Modifier
                .fillMaxWidth()
                .height(16.dp)) {
                // One dp converted to pixels for the current density, so lines keep the same
                // visual thickness on every screen.
                val sw = 1.dp.toPx()
                // Marks sit at fifths of the width, so a 72dp column gets marks at about 0, 14.4,
                // 28.8, 43.2 and 57.6dp. Only the first mark is full height; the rest are 44% of
                // it.
                for (i in 0..4) {
                    val x = size.width * i / 5
                    val h = if (i == 0) size.height else size.height * 0.44f
                    drawLine(
                        color = tickColor,
                        start = Offset(x, 0f),
                        end = Offset(x, h),
                        strokeWidth = sw,
                    )
                }
            }
        }
    }
}
