/*
 * Draws one chapter of a lazy reader list, picked by index from items: an optional hero, a
 * heading, then the body as paragraphs. The body is split on blank lines and blank pieces are
 * dropped. Each paragraph is wrapped in a SelectionContainer around a ProseParagraphWithCitations
 * object that is built and invoked in place, with onCitation passed through. The chapter's role
 * picks the heading form, the text style and whether paragraphs are numbered, and typeScale
 * multiplies the base text sizes.
 */
package chat.casestudies.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Item content for one chapter in the reader's lazy list: heading, optional hero,
 * then the chapter body split into selectable paragraphs with tappable citations.
 */
class ChapterItemContent(
    private val items: List<NativeReaderChapter>,
    private val mediaBefore: String,
    private val detail: CaseDetail,
    private val locale: String,
    private val typeScale: Float,
    private val proseLocale: String,
    private val onCitation: (Int) -> Unit,
) {
    /**
     * Reads items[index] directly, so index must lie within items or the call throws
     * IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Width is capped at 680dp and fills up to that cap; every child, paragraphs included,
        // gets 10dp between it and the next.
        Column(
            modifier = Modifier.widthIn(max = 680.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val chapter = items[index]
            // Hero block sits above its chapter's body, not beside it.
            if (chapter.key == mediaBefore && detail.hero != null) {
                LegacyHeroRow(detail.hero)
                Spacer(Modifier.height(16.dp))
            }
            // Only the exact role "trade" gets the divider-and-stamp head; every other role,
            // including unknown ones, falls to LegacySectionHead.
            if (chapter.role == "trade") {
                // Bordered head with the grade stamp beside it.
                HorizontalDivider(thickness = 2.dp, color = Ink)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        legacyReaderHeading(chapter, detail.card.archive, locale).uppercase(),
                        modifier = Modifier.weight(1f).semantics { heading() },
                        style = legacyLabelStyle(),
                        color = Ink,
                    )
                    // remember(locale) keeps one formatter and rebuilds it only when locale
                    // changes; a null label hides both the square and the stamp text.
                    val stamp = ReaderGrade.label(detail.grade, remember(locale) { gradeLabelFormatter(locale) })
                    if (stamp != null) {
                        // An 8dp square filled with the archive's brand color, drawn just before
                        // the stamp.
                        Box(Modifier.size(8.dp).background(brand(detail.card.archive).color))
                        Text(stamp.uppercase(), style = legacyLabelStyle(), color = Ink)
                    }
                }
            } else {
                LegacySectionHead(legacyReaderHeading(chapter, detail.card.archive, locale))
            }
            // Paragraphs are separated by blank lines (which may hold whitespace).
            chapter.body.split(Regex("\\n\\s*\\n")).filter { it.isNotBlank() }.forEachIndexed { i, paragraph ->
                if (chapter.role == "trade") {
                    // The trade passage is set as a condensed display figure.
                    SelectionContainer {
                        // The trailing () invokes the built object; its size is tradeSize times
                        // typeScale, so a scale of 1.5 gives one and a half times the base.
                        ProseParagraphWithCitations(
                            paragraph,
                            detail,
                            legacyArchivoStyle(LegacyReaderSpec.tradeSize * typeScale, 600, 100, 1f, proseLocale),
                            onCitation,
                        )()
                    }
                } else if (chapter.role == "why") {
                    // Each paragraph gets a zero-padded number beside it.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // i counts only the paragraphs left after blanks are filtered out, so the
                        // first one shown is always 01; padStart pads to two digits, giving 01 to
                        // 09, then 10, while 100 stays three digits.
                        Text(
                            "${i + 1}".padStart(2, '0'),
                            Modifier.padding(top = 4.dp),
                            style = legacyLabelStyle(),
                            color = AppInk.sheetMute,
                        )
                        SelectionContainer {
                            // Same reading style as the default branch; only the number column
                            // differs.
                            ProseParagraphWithCitations(
                                paragraph,
                                detail,
                                legacyReadingStyle(LegacyReaderSpec.bodySize * typeScale, LegacyReaderSpec.bodyLeading, proseLocale),
                                onCitation,
                            )()
                        }
                    }
                } else {
                    // Any role other than "trade" or "why" takes this plain path.
                    SelectionContainer {
                        ProseParagraphWithCitations(
                            paragraph,
                            detail,
                            legacyReadingStyle(LegacyReaderSpec.bodySize * typeScale, LegacyReaderSpec.bodyLeading, proseLocale),
                            onCitation,
                        )()
                    }
                }
            }
        }
    }
}
