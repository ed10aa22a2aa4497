/*
 * Shows one case in a reader screen with outline and sources bottom sheets. DetailScreen reads the
 * detail from AppModel. While the detail is null it shows a back button over a spinner or a retry
 * button; otherwise it passes the detail to CaseReadingBody along with a header, a toolbar drawn
 * over the list, and callbacks. Both functions build the chapter list from the same inputs, so an
 * outline tap in DetailScreen can be turned into an item index in CaseReadingBody's list. One
 * nullable sheet string picks which sheet is open. A citation tap sets that string together with a
 * source index, which the sources sheet scrolls to and highlights.
 */
package chat.casestudies.android

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Stacks two shadows on the shape, a soft 16dp one and a tight 1dp edge. Both are stronger in dark
 * mode (alpha 0.6 and 0.4 instead of 0.16 and 0.1), and clip = false leaves the content itself
 * unclipped.
 */
@Composable
private fun Modifier.legacyPaperShadow(shape: Shape = RectangleShape): Modifier {
    val dark = LocalDark.current
    return shadow(
        16.dp,
        shape,
        clip = false,
        ambientColor = Color.Black.copy(alpha = if (dark) 0.6f else 0.16f),
        spotColor = Color.Black.copy(alpha = if (dark) 0.6f else 0.16f)
    ).shadow(
        1.dp,
        shape,
        clip = false,
        ambientColor = Color.Black.copy(alpha = if (dark) 0.4f else 0.1f),
        spotColor = Color.Black.copy(alpha = if (dark) 0.4f else 0.1f)
    )
}

// Localized lesson heading, falling back to the English title when no translation exists.
private fun legacyLessonTitle(archive: String, locale: String): String {
    // The archive value only picks the English fallback, which also serves as the suffix of the
    // translation key; any unknown archive gets the last wording.
    val fallback = when (archive) {
        "mistake" -> "The lesson"
        "creatives" -> "What you can take"
        else -> "What can be applied"
    }
    val key = "reader.section.$fallback"
    // A lookup that returns the key unchanged counts as untranslated, so for example
    // "reader.section.The lesson" coming back as itself yields "The lesson".
    return ui(locale, key).takeUnless { it == key } ?: fallback
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetailScreen(model: AppModel, modifier: Modifier) {
    val detail = model.detail
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val coroutineScope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Null means no sheet is open; otherwise the value is "outline" or "sources", and every branch
    // below compares against those two strings.
    var sheet by remember { mutableStateOf<String?>(null) }
    // Saved across recreation, like the link setting and the lesson request, while the sheet and
    // the citation request below are kept only by remember.
    var zoomLevel by rememberSaveable { mutableStateOf(1f) }
    var underlineLinks by rememberSaveable { mutableStateOf(false) }
    // A counter rather than a flag: each outline tap on a lesson raises it, so CaseReadingBody's
    // effect keyed on it runs again even after the reader has closed the lessons.
    var openFirstLesson by rememberSaveable { mutableIntStateOf(0) }
    // The 0-based source index to scroll to and highlight in the sources sheet; null means open
    // the sheet without a target.
    var citationScrollRequest by remember { mutableStateOf<Int?>(null) }
    // This must stay built with the same arguments as in CaseReadingBody, because the outline maps
    // chapters to list positions by their index in that body's list.
    val chapters = detail?.let {
        nativeReaderChapters(
            it,
            word("reader.trade.${it.card.archive}"),
            word("relevanceToday"),
            legacyLessonTitle(it.card.archive, model.locale)
        )
    }.orEmpty()
    val bodyChapters = chapters.filterNot { it.role == "lesson" }
    val smaller = word("reader.smaller")
    val larger = word("reader.larger")

    // The system back closes the reader, as its back button does.
    BackHandler(onBack = model::closeDetail)
    Box(modifier.background(AppInk.ground), contentAlignment = Alignment.TopStart) {
        // No detail yet. A loading flag shows a spinner; otherwise retry reopens the selected
        // card, and does nothing when none is selected.
        if (detail == null) {
            Column(
                modifier = Modifier.fillMaxSize().background(AppInk.sheet),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TextButton(onClick = model::closeDetail) {
                    Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.padding(end = 8.dp).size(18.dp))
                    Text(word("reader.back").lowercase())
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    if (model.detailLoading) CircularProgressIndicator(color = Ink) else {
                        OutlinedButton(
                            onClick = { model.selected?.let(model::open) }
                        ) { Text(word("retry").lowercase()) }
                    }
                }
            }
        } else {
            CaseReadingBody(
                d = detail,
                locale = model.locale,
                modifier = Modifier.fillMaxSize(),
                state = listState,
                onSelect = model::open,
                zoomLevel = zoomLevel,
                underlineLinks = underlineLinks,
                onCite = { index ->
                    citationScrollRequest = index
                    sheet = "sources"
                },
                lessonRequest = openFirstLesson,
                onSave = { if (model.userId == null) model.toggle(detail.card) else model.saveCase(detail.card) },
                saved = model.isOnWall(detail.card),
                saveEnabled = !model.wallBusy && !model.wallLoading,
                header = {
                    val shareLabel = word("reader.shareInsights").lowercase()
                    Column {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            TextButton(onClick = model::closeDetail) {
                                Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.padding(end = 8.dp).size(18.dp))
                                Text(word("reader.back").lowercase())
                            }
                            Spacer(Modifier.weight(1f))
                            // The share label is lowercased once when the header is composed and
                            // used for both the button text and the shared text.
                            TextButton(onClick = { context.share(detail.shareText(shareLabel)) }) {
                                Text(shareLabel)
                            }
                        }
                        // The title and its deck, set by the reader's type spec.
                        Text(detail.card.title, Modifier.padding(horizontal = LegacyReaderSpec.horizontalPadding.dp).semantics { heading() }, color = Ink, style = legacyArchivoStyle(LegacyReaderSpec.titleSize, LegacyReaderSpec.titleWeight, LegacyReaderSpec.titleWidth, LegacyReaderSpec.titleLeading))
                        Text(detail.card.summary, Modifier.padding(LegacyReaderSpec.horizontalPadding.dp), color = Ink, style = legacyReadingStyle(LegacyReaderSpec.deckSize, LegacyReaderSpec.deckLeading))
                        TextButton(onClick = { model.askCase(detail.card) }, Modifier.padding(horizontal = 8.dp)) { Text(word("reader.ask").lowercase()) }
                    }
                },
                toolbar = {
                    // Aligned within the outer box, drawn over the reading list.
                    Row(
                        Modifier.align(Alignment.BottomCenter).padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextButton(onClick = { sheet = "outline" }) { Text(word("reader.outline").lowercase()) }
                        // Clearing the request means the links button opens the sheet at its top
                        // with no source highlighted, unlike a citation tap.
                        TextButton(onClick = {
                            citationScrollRequest = null
                            sheet = "sources"
                        }) { Text(word("reader.links").lowercase()) }
                        // Zoom moves in 0.1 steps between 0.7 and 1.3, so chapter text ranges from
                        // about 11.6sp to 21.5sp (16.5 × zoom). The enabled check uses 0.71 rather
                        // than 0.7 because repeated float steps may stop just off the bound.
                        TextButton(
                            onClick = { zoomLevel = (zoomLevel - .1f).coerceAtLeast(.7f) },
                            enabled = zoomLevel > 0.71f
                        ) { Text(smaller) }
                        TextButton(
                            onClick = { zoomLevel = (zoomLevel + .1f).coerceAtMost(1.3f) },
                            enabled = zoomLevel < 1.29f
                        ) { Text(larger) }
                    }
                }
            )
        }
    }

    // The sheet needs the loaded detail, so it disappears if the detail becomes null while it is
    // open.
    if (sheet != null && detail != null) {
        ModalBottomSheet(
            onDismissRequest = { sheet = null },
            containerColor = AppInk.sheet,
            contentColor = Ink
        ) {
            val sheetList = rememberLazyListState()
            // Runs again whenever the sheet or the request changes. With no request it does
            // nothing, and the outline sheet never scrolls this way.
            LaunchedEffect(sheet, citationScrollRequest) {
                val index = citationScrollRequest ?: return@LaunchedEffect
                if (sheet == "sources") {
                    // Sheet items: title, hero, supporting links, then sources.
                    sheetList.animateScrollToItem(
                        1 + (if (detail.hero != null) 1 else 0) + detail.supportingLinks.size + index
                    )
                }
            }
            LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 620.dp),
                state = sheetList,
                contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 32.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    LegacySectionHead(word(if (sheet == "outline") "reader.outline" else "reader.links"))
                }
                if (sheet == "outline") {
                    item {
                        Text(
                            word("reader.top").lowercase(),
                            Modifier.fillMaxWidth().nativeTap {
                                sheet = null
                                // Item 0 of the reading list is the header, so this scrolls to the
                                // very top.
                                coroutineScope.launch { listState.animateScrollToItem(0) }
                            },
                            color = Ink,
                            style = legacyReadingStyle(15f)
                        )
                    }
                    // Every chapter is listed, lessons included, though lessons have no list item
                    // of their own in the body.
                    items(chapters, key = { it.key }) { chapter ->
                        Text(
                            chapter.title,
                            Modifier.fillMaxWidth().nativeTap {
                                sheet = null
                                // Lessons sit after the aftermath chapter in the reading list.
                                val target = if (chapter.role == "lesson") {
                                    openFirstLesson += 1
                                    // With no aftermath chapter this returns -1, which the clamp
                                    // below turns into the first chapter.
                                    bodyChapters.indexOfFirst { it.role == "aftermath" }
                                } else {
                                    bodyChapters.indexOf(chapter)
                                }
                                // The +1 skips the header item. For example, an aftermath at body
                                // index 3 scrolls to list item 4.
                                coroutineScope.launch { listState.animateScrollToItem(target.coerceAtLeast(0) + 1) }
                            },
                            color = Ink,
                            style = legacyReadingStyle(15f)
                        )
                    }
                } else {
                    detail.hero?.let { hero ->
                        item { LegacyHeroRow(hero) }
                    }
                    items(detail.supportingLinks) { link ->
                        LegacyHeroRow(link)
                    }
                    // Only the source matching the pending citation gets the line-coloured
                    // background.
                    itemsIndexed(detail.sources) { index, source ->
                        Box(
                            Modifier.background(if (index == citationScrollRequest) AppInk.sheetLine else Color.Transparent)
                        ) {
                            LegacySourceRow(source)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun LegacySectionHead(title: String) {
    // The label is capped at 85% of the row width so a long title still leaves room for the
    // divider, which takes whatever space remains.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        val labelWidth = maxWidth * 0.85f
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                title.uppercase(Locale.ROOT),
                Modifier.widthIn(max = labelWidth).semantics { heading() },
                color = AppInk.sheetMute,
                style = legacyLabelStyle()
            )
            HorizontalDivider(Modifier.weight(1f), 1.dp, AppInk.sheetLine)
        }
    }
}

/**
 * Lays out one list: header as item 0, then one item per non-lesson chapter, then a media item,
 * then the related cases, then an optional save button. The toolbar is composed after the list
 * inside the same box, so it draws on top of it.
 */
@Composable
fun CaseReadingBody(
    d: CaseDetail,
    locale: String,
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    onSelect: (CaseCard) -> Unit = {},
    zoomLevel: Float = 1f,
    underlineLinks: Boolean = false,
    onCite: ((Int) -> Unit)? = null,
    lessonRequest: Int = 0,
    onSave: (() -> Unit)? = null,
    saved: Boolean = false,
    saveEnabled: Boolean = true,
    header: @Composable () -> Unit = {},
    toolbar: @Composable () -> Unit = {}
) {
    val chapters = nativeReaderChapters(
        d,
        word("reader.trade.${d.card.archive}"),
        word("relevanceToday"),
        legacyLessonTitle(d.card.archive, locale)
    )
    val bodyChapters = chapters.filterNot { it.role == "lesson" }
    val lessonChapters = chapters.filter { it.role == "lesson" }
    // Lessons are attached under the first aftermath chapter. When there is none, lessons never
    // appear in the body, even though the outline still lists them.
    val aftermathKey = bodyChapters.firstOrNull { it.role == "aftermath" }?.key
    // The hero goes before the first chapter; with no chapters it goes with the links at the end.
    val mediaBefore = bodyChapters.firstOrNull()?.key
    // Starts closed. The toggle button below opens and closes it, and an outside request can only
    // open it.
    var lessonOpen by rememberSaveable { mutableStateOf(false) }
    // Any lesson request from outside opens the lesson section.
    LaunchedEffect(lessonRequest) {
        // Zero is the initial value, so no request is assumed and a restored closed state is left
        // alone.
        if (lessonRequest > 0) lessonOpen = true
    }

    BoxWithConstraints(modifier.legacyPaperShadow().background(AppInk.sheet)) {
        // The bottom padding keeps the list's end clear of the toolbar drawn over it.
        LazyColumn(Modifier.fillMaxSize(), state = state, contentPadding = PaddingValues(bottom = 72.dp)) {
            item { header() }
            // Keyed by chapter key, so scroll position follows a chapter even if the list is
            // rebuilt.
            items(bodyChapters, key = { it.key }) { chapter ->
                Column(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 22.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Heading, the hero where it goes, and paragraphs whose [n] cites source n - 1.
                    ChapterItemContent(bodyChapters, mediaBefore.orEmpty(), d, locale, zoomLevel, d.contentLanguage, { n -> onCite?.invoke(n - 1) })(this@items, bodyChapters.indexOf(chapter))
                    if (chapter.key == aftermathKey && lessonChapters.isNotEmpty()) {
                        TextButton(onClick = { lessonOpen = !lessonOpen }) {
                            // Only the first lesson's title labels the toggle, while opening it
                            // shows the paragraphs of every lesson.
                            Text(lessonChapters.first().title)
                        }
                        if (lessonOpen) {
                            lessonChapters.forEach { lesson ->
                                lesson.paragraphs.forEach { paragraph ->
                                    Text(paragraph, color = Ink, style = legacyReadingStyle(17f * zoomLevel))
                                }
                            }
                        }
                    }
                }
            }
            // Hero (when no chapter took it), supporting links and sources, then the related cases.
            item { Box(Modifier.padding(20.dp)) { CaseDetailItem(mediaBefore, d)(this@item) } }
            // Related cases are indexed rather than keyed, so each one is addressed by its
            // position in d.related.
            items(d.related.size) { i -> Box(Modifier.padding(horizontal = 20.dp)) { CaseCardItem(d.related, onSelect)(this@items, i) } }
            // Callers that pass no save handler get no save button; DetailScreen always passes
            // one.
            if (onSave != null) {
                item {
                    OutlinedButton(onClick = onSave, modifier = Modifier.padding(20.dp), enabled = saveEnabled) {
                        Text(word(if (saved) "reader.saved" else "reader.save").lowercase())
                    }
                }
            }
        }
        toolbar()
    }
}

/**
 * Shows nothing when safeAnswerLink rejects the URL. Any failure from openUri, such as no app able
 * to handle it, is swallowed by runCatching.
 */
@Composable
internal fun LegacyHeroRow(resource: CaseResource) {
    val uriHandler = LocalUriHandler.current
    val url = safeAnswerLink(resource.url)
    if (url != null) {
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Ink)
                .nativeTap { runCatching { uriHandler.openUri(url) } }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                resource.label ?: resource.url,
                Modifier.weight(1f),
                color = AppInk.sheet,
                style = legacyArchivoStyle(17f)
            )
            Icon(Icons.Outlined.NorthEast, null, Modifier.size(18.dp), tint = AppInk.sheet)
        }
    }
}

/**
 * Unlike the hero row, a source is always listed. It is tappable only when its URL passes
 * safeAnswerLink, and the metadata line is left out when empty.
 */
@Composable
internal fun LegacySourceRow(source: CaseSource) {
    val uriHandler = LocalUriHandler.current
    val url = safeAnswerLink(source.url)
    Column(
        Modifier.fillMaxWidth()
            .then(if (url != null) Modifier.nativeTap { runCatching { uriHandler.openUri(url) } } else Modifier)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Text(source.title, color = Ink, style = legacyReadingStyle(15f))
        if (source.metadata.isNotEmpty()) {
            Text(
                source.metadata,
                color = AppInk.sheetMute,
                style = legacyLabelStyle().copy(fontSize = 12.sp, letterSpacing = 0.sp)
            )
        }
        HorizontalDivider(color = AppInk.sheetLine)
    }
}

// The system share sheet for a plain text.
internal fun Context.share(text: String) =
    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))

// What share sends: the title, then the link. The label names the button that sends it.
internal fun CaseDetail.shareText(label: String): String = "${card.title}\n$url"
