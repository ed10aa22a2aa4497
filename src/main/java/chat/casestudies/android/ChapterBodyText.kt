package chat.casestudies.android

import androidx.compose.runtime.Composer

internal class ChapterBodyText(
  private val chapter: NativeReaderChapter,
  private val detail: CaseDetail,
  private val typeScale: Float,
  private val proseLocale: String,
  private val onCitation: (Int) -> Unit,
) : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    // Font size is typeScale times 18 with line height twice that: a scale of 1.25 gives 22.5 and
    // 45.
    CaseBodyText(
      markdown = chapter.body,
      sourceUrls = detail.sources.map { it.url },
      style = legacyArchivoStyle(
        typeScale * 18f,
        weight = 600,
        width = 100,
        lineHeightEm = 2f,
        locale = proseLocale,
        composer = composer,
        changed = 3504,
      ),
      onCitation = onCitation,
      color = AppInk.getText(composer, 6),
      composer = composer,
      changed = 0,
    )
  }
}
