/*
 * Shows up to two of the model's newest home cards in a spaced column under a muted label, each
 * given a callback that opens its result, plus a progress bar during the initial load.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable internal fun LazyItemScope.ArchiveRecentCards(model: AppModel) {
  Column(verticalArrangement = Arrangement.spacedBy(9.dp)) {
    Meta("newestIn".word(), color = AppInk.mute)
    model.homeCards.take(2).forEach { result ->
      NativeHomeCase(result, remember(model, result) { { model.open(result) } })
    }
    // Show progress only while the first cards are still loading
    if (model.homeCards.isEmpty() && model.loading) {
      // Once any card has arrived, the bar hides even if loading continues.
      LinearProgressIndicator(Modifier.fillMaxWidth())
    }
  }
}
