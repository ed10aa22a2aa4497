/*
 * Shows one chapter's heading as a full-width text line in Ink, with its string built by
 * legacyReaderHeading from the chapter, the case card's archive and the app locale.
 */
package chat.casestudies.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable fun RowScope.ChapterHeading(
    chapter: NativeReaderChapter,
    detail: CaseDetail,
    model: AppModel,
) {
    Text(
        legacyReaderHeading(chapter, detail.card.archive, model.locale),
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = Ink,
        style = legacyArchivoStyle(17f, 600),
    )
}
