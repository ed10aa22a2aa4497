package chat.casestudies.android

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop

// The browse tab before an archive is picked: the total, the mistake head, the newest cases and
// every archive with its count. A search here browses all archives with the query kept.
@Composable
fun ArchivesHome(model: AppModel, onBrowse: (String) -> Unit) {
    val language = LocalLanguage.current
    LazyColumn(Modifier.fillMaxSize().background(AppInk.ground).testTag("archivesHome"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        item { ArchiveHomeHeader(model.archives.sumOf { it.count }) }
        item { NativeSearchField(model.query, { model.query = it }, { onBrowse("") }) }
        item { ArchiveMistakeItem(model.archives.firstOrNull { it.id == "mistake" }, onBrowse) }
        item { ArchiveRecentCards(model) }
        items(model.archives, key = { it.id }) { archive ->
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(AppInk.surface).clickable { onBrowse(archive.id) }.padding(14.dp).testTag("archive${archive.id}"), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                ArchiveIcon(brand(archive.id), 36)
                Text(archive.title, Modifier.weight(1f), style = archivoStyle(20f, 700), color = AppInk.text)
                Meta(caseCount(language, archive.count))
            }
        }
    }
}

// The results of one archive (or all) with the query, category and era that narrow them.
@Composable
fun BrowseScreen(model: AppModel, onBack: () -> Unit) {
    val focus = LocalFocusManager.current
    val cards = model.cards
    val view = presentBrowse(model.browseRequest(), model.completedBrowseRequest, model.total, model.loading, model.searchError != null, cards.isNotEmpty())
    // The dial writes model.era; each new era searches again (the era current on entry has been searched).
    LaunchedEffect(model) { snapshotFlow { model.era }.drop(1).collect { model.search() } }
    LazyColumn(Modifier.fillMaxSize().background(AppInk.ground).testTag("browseList"), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 4.dp, end = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                IconButton(onBack, Modifier.testTag("browseBack")) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, word("reader.back")) }
                if (model.archive.isNotBlank()) ArchiveIcon(brand(model.archive), 24)
                Text(model.archives.firstOrNull { it.id == model.archive }?.title ?: model.archive, Modifier.weight(1f), style = archivoStyle(22f, 800, 62), color = AppInk.text, maxLines = 1)
            }
        }
        item { NativeSearchField(model.query, { model.query = it; model.search() }, { focus.clearFocus(); model.search() }, Modifier.padding(horizontal = 20.dp, vertical = 8.dp)) }
        item {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 20.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                model.getAvailableCategories().forEach { (id, label) ->
                    NativeFilterChip(label, model.category == id) { model.category = if (model.category == id) "" else id; model.search() }
                }
            }
        }
        item { NativeEraDial(model) }
        item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                view.count?.let { Meta(caseCount(LocalLanguage.current, it), Modifier.testTag("browseCount")) }
                if (view.pending) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
        if (view.showItems) items(cards.size, key = BrowseItemKeyFunction({ (it as CaseCard).key }, cards), contentType = BrowseItemContentTypeFunction(NoItemContentType, cards)) { i ->
            Box(Modifier.padding(horizontal = 20.dp, vertical = 9.dp)) { BrowseItemContent(cards, focus, model)(this@items, i) }
        }
        // A failed first page retries from the start, a failed next page retries that page.
        if (view.showError) item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                ErrorItem(model, model.searchError ?: "loadFailed")
                TextButton({ model.search(append = cards.isNotEmpty()) }, Modifier.testTag("browseRetry")) { Text(word("retry")) }
            }
        }
        // Reaching the end loads the next page while the server has more; a failed page waits for retry.
        if (view.showItems && model.more && model.searchError == null) item {
            if (!model.loading) LaunchedEffect(cards.size) { model.search(append = true) }
        }
    }
}
