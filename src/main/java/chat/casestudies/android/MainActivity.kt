/*
 * Hosts the app's single activity and its main Compose screens, all of which read and write one
 * AppModel. The activity gets that model from ViewModelProvider, loads Words, sets the theme and
 * window bars, and routes Google sign-in. openGoogle opens the URL from beginGoogle in a browser,
 * and the casestudies-android link that comes back through onCreate or onNewIntent goes to
 * googleCallback. CaseStudiesApp stacks the tab page, the reader and the error bar. The chat,
 * browse, saved and account screens draw from model fields and call model methods on taps. Labels
 * come through word, keyed by the current LocalLanguage.
 */
package chat.casestudies.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate, and onResume checks isInitialized before using it.
     */
    private lateinit var model: AppModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent, so before the first composition.
        Words.load(this)
        // ViewModelProvider hands back the same AppModel after a configuration change, so the
        // model's state outlives rotation.
        model = ViewModelProvider(this)[AppModel::class.java]
        enableEdgeToEdge()
        // A fresh launch handles its intent once. A recreated activity still holds that same
        // intent, so it handles it again only while a Google sign-in is waiting.
        if (savedInstanceState == null || model.googlePending) handleAuth(intent)
        setContent {
            CaseTheme(model.locale, model.appearance) {
                // System bar icons and the navigation bar colour follow the app theme,
                // which may differ from the system theme.
                val dark = LocalDark.current
                val restingBar = MaterialTheme.colorScheme.background
                // SideEffect runs after each successful composition, so the bars are set again
                // whenever dark or the background colour changes.
                SideEffect {
                    val insets = WindowCompat.getInsetsController(window, window.decorView)
                    // A light appearance draws dark icons, which suit the background of a non-dark
                    // theme.
                    insets.isAppearanceLightStatusBars = !dark
                    insets.isAppearanceLightNavigationBars = !dark
                    window.setNavigationBarColor(restingBar.toArgb())
                    // The call exists from API 29. Turning enforcement off stops the system from
                    // laying its own contrast scrim over the bar colour set above.
                    if (Build.VERSION.SDK_INT >= 29) window.setNavigationBarContrastEnforced(false)
                }
                CaseStudiesApp(model = model, onSignIn = { openGoogle() })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return to the foreground refreshes the account, including the return from the
        // browser opened by openGoogle.
        if (::model.isInitialized) model.refreshAccount()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this one rather than the launch intent.
        setIntent(intent)
        handleAuth(intent)
    }

    private fun handleAuth(intent: Intent?) {
        // An intent without a data URI, such as a plain launcher start, carries no sign-in result.
        val uri = intent?.data ?: return
        // Only the app's own scheme is taken as a Google callback, and it is passed on as the
        // whole URI string.
        if (uri.scheme == "casestudies-android") model.googleCallback(uri.toString())
    }

    private fun openGoogle() {
        try {
            // Uri.parse and startActivity both sit in the try, so a bad URL and a device with no
            // browser end the same way.
            val url = Uri.parse(model.beginGoogle())
            startActivity(Intent(Intent.ACTION_VIEW, url).addCategory(Intent.CATEGORY_BROWSABLE))
        } catch (e: Exception) {
            // The started sign-in is cancelled and authError is set to a word key, which the
            // account tab turns into text with word.
            model.cancelGoogle(); model.authError = "google_failed"
        }
    }
}

// The shell: the page of the active tab above the tab bar, the reader over both while a case is
// selected, and model.error over everything until dismissed.
@Composable
fun CaseStudiesApp(model: AppModel, onSignIn: () -> Unit) {
    // rememberSaveable keeps this flag across activity recreation, and the tab content is given
    // it.
    val browsing = rememberSaveable { mutableStateOf(false) }
    Box(Modifier.fillMaxSize()) {
        // The Scaffold's content padding keeps the tab page clear of the bar.
        Scaffold(containerColor = AppInk.ground, bottomBar = {
            NavigationBar(containerColor = AppInk.surface) {
                // Each tab id is both the value of model.tab and the suffix of its label key. E.g.
                // "saved" selects the saved tab and is labelled by "tab.saved".
                listOf("chat" to Icons.Outlined.ChatBubbleOutline, "browse" to Icons.Outlined.Explore, "saved" to Icons.Outlined.Bookmarks, "account" to Icons.Outlined.AccountCircle).forEach { (tab, icon) ->
                    NavigationBarItem(selected = model.tab == tab, onClick = { model.tab = tab }, icon = { Icon(icon, null) }, label = { Text(word("tab.$tab")) })
                }
            }
        }) { padding -> Box(Modifier.padding(padding).fillMaxSize()) { CaseStudiesAppTabContent(model, browsing, onSignIn)() } }
        // The reader takes every tap, so none reaches the tab below it.
        if (model.selected != null) DetailScreen(model, Modifier.fillMaxSize().background(AppInk.ground).pointerInput(Unit) {})
        // Drawn last in the Box, so it sits above the reader. The 88 dp bottom padding plus the
        // navigation bar inset lifts it over the tab bar.
        model.error?.let { message ->
            Surface(Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 16.dp, end = 16.dp, bottom = 88.dp).fillMaxWidth(), color = Ink, contentColor = Paper, shape = RoundedCornerShape(12.dp)) {
                Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // The close button clears model.error, which removes the bar.
                    IconButton(onClick = { model.error = null }) { Icon(Icons.Outlined.Close, word("close")) }
                }
            }
        }
    }
}

/**
 * Reads LocalLanguage.current, so it must be called during composition; that language and the key
 * go to ui.
 */
@Composable fun word(key: String): String = ui(LocalLanguage.current, key)
/**
 * Both functions would compile to a JVM method named word taking a String, so this one gets
 * another JVM name. It lets a key be written as "close".word().
 */
@JvmName("wordOf") @Composable fun String.word(): String = word(this)

// A small label in mono capitals.
@Composable
fun Meta(text: String, modifier: Modifier = Modifier, color: Color = AppInk.dim) {
    // Kotlin's uppercase uses the invariant locale rather than the device's.
    Text(text.uppercase(), modifier, color = color, style = labelStyle())
}

@Composable
fun SettingsRow(label: String, value: String? = null, onClick: () -> Unit) {
    // The whole row takes the tap, and the optional value sits at the end in the label style.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = AppInk.text, style = archivoStyle(16f))
        value?.let { Text(it, color = AppInk.dim, style = labelStyle()) }
    }
}

@Composable
fun EmptyState(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 48.dp, horizontal = 24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = AppInk.mute, style = readingStyle(16f))
    }
}

fun openWeb(context: Context, url: String) {
    // Nothing is caught here, so a failure to start the activity reaches the caller.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE))
}

// Placeholder art: one solid shape each, in the brand's colour.
@Composable fun BrandMark(size: Int) = Box(Modifier.size(size.dp).background(Yellow, RoundedCornerShape(size.dp / 4)))
/**
 * The corner radius is a quarter of the side, so a 36 dp icon gets 9 dp corners.
 */
@Composable fun ArchiveIcon(brand: ArchiveBrand, size: Int) = Box(Modifier.size(size.dp).background(brand.color, RoundedCornerShape(size.dp / 4)))
/**
 * The glyph's colour comes from the color argument.
 */
@Composable fun ArchiveGlyph(brand: ArchiveBrand, color: Color, size: Int) = Box(Modifier.size(size.dp).background(color, CircleShape))

// The browse tab before an archive is picked: the total, the mistake head, the newest cases and
// every archive with its count. A search here browses all archives with the query kept.
@Composable
fun ArchivesHome(model: AppModel, onBrowse: (String) -> Unit) {
    // Read once here and used by every archive row's count label.
    val language = LocalLanguage.current
    LazyColumn(Modifier.fillMaxSize().background(AppInk.ground).testTag("archivesHome"), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
        // The header total is the sum of every archive's count.
        item { ArchiveHomeHeader(model.archives.sumOf { it.count }) }
        // Typing writes model.query without searching, and submitting browses with an empty
        // archive id.
        item { NativeSearchField(model.query, { model.query = it }, { onBrowse("") }) }
        // If no archive has the id "mistake", the item gets null.
        item { ArchiveMistakeItem(model.archives.firstOrNull { it.id == "mistake" }, onBrowse) }
        item { ArchiveRecentCards(model) }
        // Rows are keyed by archive id so they keep their identity when the list changes.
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
    // presentBrowse takes the current and last completed requests, the total, loading, the error
    // flag and whether any cards exist. From these it gives the count, pending, showItems and
    // showError flags read below.
    val view = presentBrowse(model.browseRequest(), model.completedBrowseRequest, model.total, model.loading, model.searchError != null, cards.isNotEmpty())
    // The dial writes model.era; each new era searches again (the era current on entry has been searched).
    LaunchedEffect(model) { snapshotFlow { model.era }.drop(1).collect { model.search() } }
    Column(Modifier.fillMaxSize().background(AppInk.ground)) {
        Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 4.dp, end = 20.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            IconButton(onBack, Modifier.testTag("browseBack")) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, word("reader.back")) }
            // A blank archive, as from the home search, shows no icon.
            if (model.archive.isNotBlank()) ArchiveIcon(brand(model.archive), 24)
            // Falls back to the raw archive id when no archive entry matches it.
            Text(model.archives.firstOrNull { it.id == model.archive }?.title ?: model.archive, Modifier.weight(1f), style = archivoStyle(22f, 800, 62), color = AppInk.text, maxLines = 1)
        }
        LazyColumn(Modifier.weight(1f).testTag("browseList"), contentPadding = PaddingValues(bottom = 24.dp)) {
            // Every keystroke searches, and submitting also drops focus before searching.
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
                    // No count is shown while view.count is null.
                    view.count?.let { Meta(caseCount(LocalLanguage.current, it), Modifier.testTag("browseCount")) }
                    if (view.pending) LinearProgressIndicator(Modifier.fillMaxWidth())
                }
            }
            // Item keys come from CaseCard.key.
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
                // Keyed on cards.size, the effect runs when this end item is composed and again
                // after a page grows the list. E.g. with 20 cards shown it calls search(append =
                // true). While loading it leaves composition, and when 40 cards arrive the new key
                // starts it again if the end is still in view.
                if (!model.loading) LaunchedEffect(cards.size) { model.search(append = true) }
            }
        }
    }
}

// The chat tab: archive picker, examples or the transcript, request-more rows, and the prompt bar;
// the earlier conversations open in a dialog.
@Composable
fun ChatScreen(model: AppModel) {
    // rememberSaveable keeps an unsent prompt across recreation, while the other state here
    // resets.
    val prompt = rememberSaveable { mutableStateOf("") }
    // A counter bumped by the refresh button and handed to each example.
    val examples = remember { mutableStateOf(0L) }
    // 0 means the history dialog is closed, and any other value shows it.
    val history = remember { mutableStateOf(0L) }
    // Holds the cursor and selection, while prompt stays the source of the text.
    var field by remember { mutableStateOf(TextFieldValue()) }
    // The suggestion text the user closed; it stays hidden while a suggestion with the same text
    // comes up.
    var dismissed by remember { mutableStateOf<String?>(null) }
    // One chosen archive gives its id, and none or several give "all".
    val one = model.chatArchives.singleOrNull() ?: "all"
    // The prompt bar takes the single archive's brand colour, else Yellow.
    val color = model.chatArchives.singleOrNull()?.let { brand(it).color } ?: Yellow
    val messages = model.messages
    // True once the last message is the assistant's and chatting is off. It gates the suggestion
    // and the request-more rows.
    val answered = !model.chatting && messages.lastOrNull()?.role == "assistant"
    // A follow-up about the first case the last answer cites.
    val suggestion = messages.lastOrNull()?.references?.firstOrNull()?.takeIf { answered }?.let { word("askCase").replace("%s", it.title) }?.takeIf { it != dismissed }
    // Blocked while chatting, and the prompt is cleared once ask has been called.
    val send = { if (askable(prompt.value) && !model.chatting) { model.ask(prompt.value); prompt.value = "" } }
    Column(Modifier.fillMaxSize().imePadding()) {
        Row(Modifier.padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            BrandMark(size = 27)
            Spacer(Modifier.weight(1f))
            // The history button shows only when there are earlier conversations.
            if (model.conversations.isNotEmpty()) IconButton({ history.value = 1L }) { Icon(Icons.Outlined.History, word("askHistory")) }
            if (messages.isNotEmpty()) {
                // Pin is disabled while chatting, and its icon is filled while pinnedChatId is
                // set.
                IconButton({ model.pinChat() }, enabled = !model.chatting) { Icon(if (model.pinnedChatId != null) Icons.Filled.PushPin else Icons.Outlined.PushPin, word("askPin")) }
                IconButton({ model.newChat() }) { Icon(Icons.Outlined.AddComment, word("askNewChat")) }
            }
        }
        NativeArchivePicker(model)
        val list = rememberLazyListState()
        // The newest message is scrolled into view when one is added or an answer arrives.
        LaunchedEffect(messages.size, answered) { if (messages.isNotEmpty()) list.scrollToItem(messages.size - 1) }
        LazyColumn(Modifier.weight(1f), list, contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            if (messages.isEmpty()) {
                // Three example slots, indexed 0 to 2.
                val shown = listOf(0, 1, 2)
                items(shown.size, ChatScreenExampleKey({ it }, shown), ChatScreenExampleContentType(ChatScreenExampleNoContentType, shown)) { i ->
                    ChatScreenExampleContent(shown, one, prompt, examples)(this, i)
                }
                // Refresh only bumps the counter given to the examples.
                item { IconButton({ examples.value++ }) { Icon(Icons.Outlined.Refresh, word("refresh"), tint = AppInk.mute) } }
            }
            // Messages share the list with the examples, which show only while there are no
            // messages.
            items(messages.size) { i -> ChatMessageItem(i, messages, model) }
            if (answered) {
                // Request more cases from each archive the question was asked of.
                val asked = archiveBrands.indices.filter { model.chatArchives.isEmpty() || archiveBrands[it].id in model.chatArchives }
                items(asked.size, ChatScreenSuggestionKey({ it }, asked), ChatScreenSuggestionContentType(ChatScreenSuggestionNoContentType, asked)) { i ->
                    val archive = archiveBrands[asked[i]]
                    val requested = archive.id in model.requestedArchives
                    // Disabled once an archive has been requested, and while its request is in
                    // flight.
                    TextButton({ model.requestMore(archive.id) }, enabled = !requested && archive.id !in model.requestingArchives) {
                        ArchiveIcon(archive, size = 20)
                        Text(if (requested) word("askRequested") else word("askRequestMore").replace("%s", archive.host), Modifier.padding(start = 10.dp).weight(1f), AppInk.dim, style = readingStyle(15f))
                    }
                }
            }
        }
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (model.chatting) Row(verticalAlignment = Alignment.CenterVertically) {
                // chatProgress, when set, replaces the generic thinking label.
                Meta(model.chatProgress ?: word("askThinking"), Modifier.weight(1f))
                TextButton({ model.stop() }) { Icon(Icons.Outlined.Stop, null); Text(word("askStop")) }
            }
            model.chatError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = readingStyle(15f)) }
            // wallMessage is a word key, shown here as a label.
            model.wallMessage?.let { Meta(word(it)) }
            // The stored field is reused only while its text matches prompt. When prompt changes
            // from outside, such as the clear after send or a picked suggestion, a fresh value
            // puts the cursor at the end. E.g. after sending "hello", prompt is "" while field
            // still holds "hello", so TextFieldValue("", TextRange(0)) is shown.
            val value = if (field.text == prompt.value) field else TextFieldValue(prompt.value, TextRange(prompt.value.length))
            // Text on the bar is Paper for the genius archive and Ink otherwise. Tapping the
            // suggestion fills the prompt, and closing it records it in dismissed.
            NativePromptBar(value, { field = it; prompt.value = it.text }, word("askPlaceholder"), color, if (one == "genius") Paper else Ink, askable(prompt.value) && !model.chatting, send, suggestion, { prompt.value = suggestion.orEmpty() }, { dismissed = suggestion })
        }
    }
    // Closing or confirming sets history back to 0.
    if (history.value != 0L) AlertDialog(
        onDismissRequest = { history.value = 0L },
        confirmButton = { TextButton({ history.value = 0L }) { Text(word("close")) } },
        title = { Text(word("askHistory")) },
        text = {
            LazyColumn {
                val listed = model.conversations.indices.toList()
                // Items are keyed by conversation id.
                items(listed.size, ChatScreenItemKey({ model.conversations[it].id }, listed), ChatScreenItemContentType(ChatScreenItemNoContentType, listed)) { i ->
                    ChatScreenItemContent(listed, model, history)(this, i)
                }
            }
        },
    )
}

// The saved tab: a signed-in wall of saved cases and pinned chats (with the synced library under "earlier"),
// or a guest's local library of saved cases and finished chats.
@Composable
internal fun WallScreen(model: AppModel) {
    // Plain remember, so edit mode, the pending removal and the earlier toggle reset on
    // recreation.
    val editing = remember { mutableStateOf(false) }
    val remove = remember { mutableStateOf<WallEntry?>(null) }
    val showLegacy = remember { mutableStateOf(false) }
    val configuration = LocalConfiguration.current
    // The column count comes from the screen size in dp and the font scale.
    val columns = NativeLayout(configuration.screenWidthDp.toFloat(), configuration.screenHeightDp.toFloat(), configuration.fontScale).wallColumns
    val signedIn = model.userId != null
    // Non-chat wall entries are split into rows of columns entries, e.g. 5 entries in 2 columns
    // give rows of 2, 2 and 1. Chats are listed one per row after them.
    val rows = model.wall.filter { it.kind != "chat" }.chunked(columns)
    val chats = model.wall.filter { it.kind == "chat" }
    val savedRows = model.saved.chunked(columns)
    // The local library shows for a guest, or for a signed-in user after opening earlier.
    val library = !signedIn || showLegacy.value
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { WallTitleRow(model, editing)() }
        item { Column { WallLedeItem(model) } }
        if (signedIn) {
            // Marks a wall shown from the offline copy.
            if (model.wallOffline) item { WallLocaleLabel(model, "offlineCopy") }
            model.wallMessage?.let { message -> item { WallLocaleLabel(model, message) } }
            items(rows.size) { i -> WallRowItem(rows, columns, model, editing, remove)(this, i) }
            items(chats.size) { i ->
                val entry = chats[i]
                WallChatCard(
                    entry.conversationQuestion, entry.archives,
                    remember(model, entry) { WallResumeEntryAction(model, entry) },
                    if (editing.value) remember(entry) { WallRemoveEntryFromListAction(entry, remove) } else null,
                    entry.conversationTurns
                )
            }
            // The sync control, followed by model.syncStatus.
            item { Column { SyncItem(model)(this@item); Meta(model.syncStatus) } }
            item { WallEarlierLibraryItem(showLegacy) }
        } else item { Column { WallLocalLibraryItem(model) } }
        if (library) {
            items(savedRows.size) { i ->
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    savedRows[i].forEach { card ->
                        Box(Modifier.weight(1f)) {
                            NativeWallCase(card, remember(model, card) { WallCaseOpen(model, card) })
                            // The remove toggle shows over each card only in edit mode.
                            if (editing.value) IconButton(remember(model, card) { WallCaseToggle(model, card) }, Modifier.align(Alignment.TopEnd)) { wallRemoveIcon() }
                        }
                    }
                    // A short last row is padded with spacers so its cards keep the width of one
                    // column. E.g. one card in 3 columns gets 2 spacers.
                    repeat(columns - savedRows[i].size) { Spacer(Modifier.weight(1f)) }
                }
            }
            // The local library's conversations follow its saved cards.
            items(model.conversations.size) { i -> WallChatItem(model.conversations, i, model, editing) }
        }
        // The same count as the lede: the wall when signed in, the local library for a guest.
        if (if (signedIn) model.wall.isEmpty() else model.saved.isEmpty() && model.conversations.isEmpty()) item { Column { WallEmptyItem(model) } }
    }
    // Removing a wall entry asks first; the entry stays until the server confirms.
    remove.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { remove.value = null },
            confirmButton = { TextButton({ remove.value = null; model.removeWall(entry.id) }) { Text(word("remove")) } },
            dismissButton = { TextButton({ remove.value = null }) { Text(word("cancel")) } },
            title = { Text(word("wallRemoveAsk")) },
            text = { Text(entry.title) }
        )
    }
}

// The account tab: sign-in while signed out, account and profile while signed in, settings always.
@Composable
fun AccountScreen(model: AppModel, onGoogle: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // None of this state is saveable, so typed credentials, errors and open dialogs reset when the
    // activity is recreated.
    val emailLogin = remember { mutableStateOf(false) }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val reveal = remember { mutableStateOf(false) }
    // busy and loginError belong to the email login buttons, and membershipBusy and
    // membershipError to the membership item.
    val busy = remember { mutableStateOf(false) }
    val loginError = remember { mutableStateOf<String?>(null) }
    val membershipBusy = remember { mutableStateOf(false) }
    val membershipError = remember { mutableStateOf<String?>(null) }
    val resending = remember { mutableStateOf(false) }
    val resendError = remember { mutableStateOf(false) }
    // Names the open profile dialog, with null meaning none.
    val profileAction = remember { mutableStateOf<String?>(null) }
    val showSignOut = remember { mutableStateOf(false) }
    val showLanguages = remember { mutableStateOf(false) }
    val showAppearance = remember { mutableStateOf(false) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item { AccountStatus(model) }
        // Signed out: Google, email login and sign-up.
        if (model.userId == null) {
            // While a Google sign-in is waiting, the button becomes a cancel item.
            item { if (model.googlePending) GoogleCancelItem(model) else GoogleSignInItem(model, onGoogle) }
            item { EmailLoginToggleItem(emailLogin) }
            // Username, password and login buttons appear only after the email toggle is on.
            if (emailLogin.value) {
                item { UsernameItem(username) }
                item { AccountPasswordField(focus, keyboard, password, reveal)(this) }
                item { AccountLoginButtons(focus, scope, model, username, context, busy, password, loginError)(this) }
                // loginError is already text, while authError below is a word key.
                loginError.value?.let { item { ErrorTextItem(it)(this) } }
            }
            model.authError?.let { item { ErrorTextItem(word(it))(this) } }
            item { AccountSignUpButton(context, model) }
        }
        // Shown to guests too: its body and membership page have a signed-out form.
        item { AccountItemContent(model, scope, context, membershipBusy, membershipError)(this) }
        // Signed in: email, profile, sync and sign-out.
        if (model.userId != null) {
            item { AccountEmailItem(model, scope, resending, resendError)(this) }
            item { ProfileSettingsItem(model, profileAction)(this) }
            item { SyncItem(model)(this) }
            // Called in the list scope itself, so it adds its own items.
            AccountScreenSignOutItem(showSignOut, profileAction)
        }
        // Settings, release and legal rows show whether signed in or out.
        AccountScreenSettingsItem(model, showLanguages, showAppearance)
        AccountScreenReleaseItem(model, context)
        AccountScreenLegalItem(context)
    }
    // ProfileDialog stays composed while profileAction is set, and its dismiss clears it.
    profileAction.value?.let { action -> ProfileDialog(action, model, scope) { profileAction.value = null } }
    if (showSignOut.value) {
        // The confirm button closes the dialog before calling logout.
        AlertDialog(
            onDismissRequest = { showSignOut.value = false },
            confirmButton = {
                TextButton({ showSignOut.value = false; model.logout() }) {
                    Text(word("authSignOut"), color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton({ showSignOut.value = false }) { Text(word("cancel")) } },
            title = { Text(word("authSignOut")) },
        )
    }
    if (showLanguages.value) {
        // Languages are listed by index into supportedLocales.
        AlertDialog(
            onDismissRequest = { showLanguages.value = false },
            confirmButton = {},
            title = { Text(word("language")) },
            text = {
                val items = supportedLocales.indices.toList()
                LazyColumn { items(items.size) { i -> AccountLanguageItem(i, items, focus, model, showLanguages) } }
            },
        )
    }
    if (showAppearance.value) {
        // Picking an option passes it to changeAppearance and closes the dialog.
        AlertDialog(
            onDismissRequest = { showAppearance.value = false },
            confirmButton = {},
            title = { Text(word("appearance")) },
            text = {
                Column {
                    listOf("system", "light", "dark").forEach { option ->
                        TextButton({ model.changeAppearance(option); showAppearance.value = false }, Modifier.fillMaxWidth()) {
                            AppearanceOption(option, model)
                        }
                    }
                }
            },
        )
    }
}

// One profile action: rename, email, password (with the old one) or delete (with consent).
@Composable
private fun ProfileDialog(action: String, model: AppModel, scope: CoroutineScope, onDismiss: () -> Unit) {
    // remembered inside this dialog, which leaves composition when profileAction is cleared.
    // Reopening therefore starts with empty fields, no consent and no error.
    val busy = remember { mutableStateOf(false) }
    val value = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    val old = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Any action other than rename, email or password is treated as delete.
    val heading = when (action) { "rename" -> "authName"; "email" -> "authEmail"; "password" -> "authPassword"; else -> "deleteAccount" }
    // The confirm label key is "deleteAccount" for delete and "done" otherwise, and the button is
    // given every field's state.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ProfileDialogButton(action, scope, model, onDismiss, busy, value, consent, old, error, if (action == "delete") "deleteAccount" else "done")()
        },
        dismissButton = { TextButton(onDismiss) { Text(word("cancel")) } },
        title = { Text(word(heading)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only a password change asks for the old password.
                if (action == "password") {
                    NativeAccountField(old.value, { old.value = it }, word("oldPassword"), visualTransformation = PasswordVisualTransformation())
                }
                // The label is newPassword for a password change, authPassword for delete, and the
                // heading for rename and email.
                NativeAccountField(
                    value.value,
                    { value.value = it },
                    if (action == "password") word("newPassword") else if (action == "delete") word("authPassword") else word(heading),
                    visualTransformation = if (action == "password" || action == "delete") PasswordVisualTransformation() else VisualTransformation.None,
                    keyboardOptions = KeyboardOptions(keyboardType = if (action == "email") KeyboardType.Email else KeyboardType.Text),
                )
                // Delete also shows a consent checkbox.
                if (action == "delete") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(consent.value, { consent.value = it })
                        Text(word("deleteConsent"), style = MaterialTheme.typography.bodySmall)
                    }
                }
                // error is shown as given, with no word lookup.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
