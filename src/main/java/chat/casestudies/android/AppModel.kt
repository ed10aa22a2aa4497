/*
 * Holds the state behind the browse, case detail, chat, wall and account screens as Compose state
 * that the UI reads and these methods write. Network actions capture the repository, the
 * generation counter and often a per-feature run counter, then launch in viewModelScope. They
 * apply a reply only while those numbers still match, so sign-in, sign-out, an endpoint change or
 * a newer request of the same kind drops late replies. The init block cleans cached profiles,
 * checks for a pending Google sign-in and calls connect. The library lives as JSON in shared
 * preferences under the current scope, and for signed-in users syncState queues changes that
 * syncLibrary uploads.
 */
package chat.casestudies.android

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AppModel @JvmOverloads constructor(app: Application, private val exchangeGoogle: suspend (JSONObject) -> JSONObject = { Repository(app.getSharedPreferences("library", Context.MODE_PRIVATE).getString("endpoint", "https://service.example")!!).json("/v1/account/google", it) }) : AndroidViewModel(app) {
    internal val prefs = app.getSharedPreferences("library", Context.MODE_PRIVATE)
    private val vault = TokenVault(app)
    // Bumped by login, googleCallback, logout and changeEndpoint. Most coroutines compare the
    // value they captured at launch with this one and drop their result when the two differ.
    internal var generation = 0
    // Per-feature request counters, bumped by each new request and by stop, closeDetail or a user
    // change. A reply is applied only while its captured run still equals the counter.
    internal var searchRun = 0
    internal var detailRun = 0
    internal var quotaRun = 0
    internal var chatRun = 0
    private var searchJob: Job? = null
    private var detailJob: Job? = null
    private var prefetchJob: Job? = null
    private var chatJob: Job? = null
    // Bumped when a Google sign-in starts or is cancelled. login, googleCallback and updateProfile
    // capture it and give up if it moved.
    private var auth = 0

    var appearance by mutableStateOf(prefs.getString("appearance", "system")!!); private set
    var endpoint by mutableStateOf(prefs.getString("endpoint", "https://service.example")!!); private set
    var archives by mutableStateOf(listOf<Archive>()); private set
    var cards by mutableStateOf(listOf<CaseCard>()); internal set
    // search clears this whenever it restarts from offset zero, and appends only when the fresh
    // request equals it.
    internal var completedBrowseRequest by mutableStateOf<BrowseRequest?>(null); internal set
    var saved by mutableStateOf(listOf<CaseCard>()); internal set
    var messages by mutableStateOf(listOf<Message>()); internal set
    var conversations by mutableStateOf(listOf<Conversation>()); internal set
    // These filters, with locale and scope, make up browseRequest, so changing any of them turns
    // the next append into a fresh search.
    var query by mutableStateOf(""); var archive by mutableStateOf(""); var category by mutableStateOf("")
    var era by mutableStateOf(""); var sort by mutableStateOf("recent"); var dial by mutableStateOf<Int?>(null)
    var homeCards by mutableStateOf(listOf<CaseCard>()); private set
    var wall by mutableStateOf(listOf<WallEntry>()); private set
    var wallBusy by mutableStateOf(false); private set
    var wallLoading by mutableStateOf(false); private set
    var wallOffline by mutableStateOf(false); private set
    var wallMessage by mutableStateOf<String?>(null); private set
    // The wall item id the current chat is pinned as. pinChat sends it back, so pinning again
    // updates that item instead of adding one.
    var pinnedChatId by mutableStateOf<String?>(null); private set
    // requestMore adds an archive to requestingArchives while its call runs and moves it here when
    // the reply says queued or duplicate. newChat, resume and resumeWall empty both sets.
    var requestedArchives by mutableStateOf(setOf<String>()); private set
    var requestingArchives by mutableStateOf(setOf<String>()); private set
    var latestRelease by mutableStateOf<NativeRelease?>(null); private set
    var checkingRelease by mutableStateOf(false); private set
    var checkedRelease by mutableStateOf(false); private set
    var emailNotice by mutableStateOf(false); private set
    var chatProgress by mutableStateOf<String?>(null); internal set
    var email by mutableStateOf<String?>(null); private set
    var verified by mutableStateOf(false); private set
    var appleAccount by mutableStateOf(false); private set
    // The archives a chat question is sent with. allChatArchives empties it, and toggleChatArchive
    // accepts only five fixed ids.
    var chatArchives by mutableStateOf(setOf<String>()); private set
    var locale by mutableStateOf(prefs.getString("locale", deviceLocale())!!); private set
    var googleBusy by mutableStateOf(false); private set
    var googlePending by mutableStateOf(false); private set
    var authError by mutableStateOf<String?>(null)
    var quota by mutableStateOf<ChatQuota?>(null); internal set
    var tab by mutableStateOf("browse"); var loading by mutableStateOf(false); internal set; var chatting by mutableStateOf(false); internal set; var detailLoading by mutableStateOf(false); internal set
    var detail by mutableStateOf<CaseDetail?>(null); internal set; var selected by mutableStateOf<CaseCard?>(null); private set
    var error by mutableStateOf<String?>(null); var searchError by mutableStateOf<String?>(null); var chatError by mutableStateOf<String?>(null)
    var total by mutableStateOf(0); internal set; var more by mutableStateOf(false); internal set
    var userId by mutableStateOf<String?>(null); private set; var handle by mutableStateOf<String?>(null); private set
    var plan by mutableStateOf("free"); private set; var chatMode by mutableStateOf("evidence-preview"); private set
    var accountUrl by mutableStateOf("https://account.service.example"); private set
    // A plain field, not Compose state. saveConversation overwrites the conversation with this id,
    // and null makes the next save create a new random UUID.
    var currentConversationId: String? = null; internal set
    // Set false when the stored library cannot be parsed. persist then refuses to write, so the
    // unreadable data in preferences stays untouched.
    private var libraryWritable = true
    var syncState = LibrarySync(); private set
    var syncing by mutableStateOf(false); internal set
    var syncStatus by mutableStateOf("Sign in to sync across devices."); internal set

    // Recomputed on every read from endpoint and userId, so it changes after sign-in, sign-out or
    // an endpoint switch. It is also the preferences key of the library.
    internal val scope get() = libraryScope(endpoint, userId)
    // Builds a new Repository on each read, with the token stored for the current endpoint.
    // Methods copy it before launching, so the request keeps the endpoint and token of launch
    // time.
    private val repository get() = Repository(endpoint, vault.read(endpoint))
    // Passes every "profile_" preference through sanitizeProfileCache. A changed result is written
    // back, and a null result, including any non-string value, removes the key. The commit is
    // synchronous, and a failed write throws, which makes construction fail.
    private fun cleanProfileCaches() {
        var changed = false; val edit = prefs.edit()
        prefs.all.filterKeys { it.startsWith("profile_") }.forEach { (key, value) ->
            val clean = (value as? String)?.let(::sanitizeProfileCache)
            if (clean != value) { changed = true; clean?.let { edit.putString(key, it) } ?: edit.remove(key) }
        }
        if (changed && !edit.commit()) throw IllegalStateException("Could not clear legacy account cache.")
    }
    init {
        cleanProfileCaches()
        // pendingGoogle also erases pending state that is stale, unreadable or tied to another
        // endpoint.
        googlePending = pendingGoogle() != null
        connect()
    }

    // Restores the account first, then starts the loads. With a stored token, the account route
    // sets the account. A 401 removes the token and the cached profile. A non-API failure or a
    // status of 500 or more falls back to the cached profile through restoreAccountProfile. Other
    // 4xx replies leave the user signed out and change nothing.
    fun connect() {
        val start = generation
        viewModelScope.launch {
            val repo = repository
            val token = vault.read(endpoint)
            if (token != null) {
                try { val response = repo.json("/v1/account/me"); if (start != generation) return@launch; setAccount(response) }
                catch (error: Exception) { if (start != generation) return@launch; when {
                    error is ApiException && error.status == 401 -> { vault.write(endpoint, null); prefs.edit().remove("profile_${libraryScope(endpoint, null)}").apply() }
                    // The profile cache key uses the signed-out scope, so it can be found before
                    // the user id is known.
                    error !is ApiException || error.status >= 500 -> try { val key = "profile_${libraryScope(endpoint, null)}"; prefs.getString(key, null)?.let { lastUser -> restoreAccountProfile(lastUser, token)?.let(::setAccount) } } catch (_: Exception) { }
                } }
            }
            // A newer sign-in, sign-out or endpoint change starts its own loads, so this stale run
            // stops here.
            if (start != generation) return@launch
            // loadLibrary runs synchronously and reads the library under the scope that setAccount
            // may just have changed. The other calls launch their own coroutines.
            loadLibrary(); loadWall(); refreshQuota(); search(); loadHome()
            try { val values = repo.archives(); if (start == generation) archives = values } catch (failure: Exception) {
                if (failure !is CancellationException && start == generation) error = ui(locale, "loadFailed")
            }
            try { val health = repo.json("/v1/health"); if (start == generation) {
                chatMode = health.getString("chatMode"); accountUrl = health.getString("accountUrl").replace("127.0.0.1", if (endpoint.contains("10.0.2.2")) "10.0.2.2" else "127.0.0.1")
            } } catch (_: Exception) { }
        }
    }

    // The request includes scope, so after a user or endpoint change it no longer equals
    // completedBrowseRequest and cannot be appended to.
    internal fun browseRequest() = BrowseRequest(query, archive, locale, category, era, sort, dial, scope)

    // Cancels the previous search, bumps searchRun and snapshots the request, generation and
    // repository. The top-level search overload then does the fetch with these values.
    fun search(append: Boolean = false) {
        searchJob?.cancel()
        val run = ++searchRun
        val request = browseRequest()
        val start = generation
        val repo = repository
        // Appending only continues a page of the same finished request.
        val offset = if (append && completedBrowseRequest == request) cards.size else 0
        // For example, with 20 cards shown and an unchanged request, an append asks from offset
        // 20. After the query changes, the same call clears the list and asks from 0.
        if (offset == 0) { cards = emptyList(); total = 0; more = false; completedBrowseRequest = null }
        loading = true; searchError = null
        searchJob = viewModelScope.launch { search(append, repo, request, offset, start, this@AppModel, run) }
    }

    // Shows a cached detail at once when one is stored under detailCacheKey in the same language
    // and the selection is still current. A corrupt cache entry parses to null through runCatching
    // and falls through to loadCaseDetail.
    fun open(card: CaseCard) {
        detailJob?.cancel()
        val run = ++detailRun
        selected = card; detail = null; detailLoading = true
        // Locale, scope and repository are captured here, so a language or account change while
        // loading cannot mix into this request's cache key.
        val start = generation; val requestLocale = locale; val requestScope = scope; val repo = repository; val key = detailCacheKey(requestScope, card.key, requestLocale)
        detailJob = viewModelScope.launch {
            val cachedSource = prefs.getString(key, null)
            if (cachedSource != null) { runCatching { detailFromCache(JSONObject(cachedSource)) }.getOrNull()?.takeIf { it.contentLanguage == requestLocale }?.let { cached ->
                if (start == generation && run == detailRun && closedSelectionKey(requestScope, card.key, locale, start) == key) {
                    detail = cached; detailLoading = false; return@launch
                }
            } }
            loadCaseDetail(repo, card, requestLocale, start, this@AppModel, run, requestScope, key)
        }
    }

    // Bumping detailRun makes a detail reply that is already in flight ignored, even if the cancel
    // arrives late.
    fun closeDetail() { detailRun++; detailJob?.cancel(); selected = null; detail = null; detailLoading = false }
    // Unsaving filters by key, and saving puts the card first. Signed-in users also queue the
    // change, with a null body and a deletion flag for an unsave. Guests only persist locally.
    fun toggle(card: CaseCard) { val was = saved.any { it.key == card.key }; saved = if (was) saved.filterNot { it.key == card.key } else listOf(card) + saved; if (userId != null) syncState.enqueue("saved", card.key, if (was) null else card.json(), was); persist() }
    // Saves the current conversation before clearing it. chatArchives is left as it was.
    fun newChat() { stop(); saveConversation(); requestedArchives = emptySet(); requestingArchives = emptySet(); messages = emptyList(); currentConversationId = null; pinnedChatId = null; wallMessage = null; chatError = null; tab = "chat"; closeDetail() }
    // Archives fall back in order: the stored list, then the archives of cases cited in the
    // replies, then every archiveBrands id. A conversation with no stored archives whose answers
    // cite only "genius" cases resumes with {"genius"}.
    fun resume(index: Int) { stop(); messages = conversations[index].messages; currentConversationId = conversations[index].id; chatArchives = conversations[index].archives.toSet().ifEmpty { conversations[index].messages.flatMap { it.references }.map { it.archive }.toSet().ifEmpty { archiveBrands.map { it.id }.toSet() } }; requestedArchives = emptySet(); requestingArchives = emptySet(); pinnedChatId = conversations[index].wallID; chatError = null; tab = "chat" }

    private fun cases(count: Int) = ui(locale, if (count == 1) "caseOne" else "caseOther")

    // Trims the question and refuses it while another answer runs. The user message and an empty
    // assistant placeholder show at once, and on success the placeholder is replaced. On
    // NetworkRequestCancelled the messages go back to their earlier state without an error. Other
    // failures also restore them and set chatError. A CancellationException changes nothing.
    // chatting is cleared only if this run is still current.
    fun ask(text: String) {
        val text = text.trim()
        if (!askable(text) || chatting) return
        // old is captured before the new question is appended, so the history sent excludes it and
        // failures restore exactly it.
        val old = messages; val run = ++chatRun; val start = generation; val scope = scope; val repo = repository
        chatError = null; chatting = true; chatProgress = null; messages = messages + Message("user", text) + Message("assistant", "")
        chatJob = viewModelScope.launch {
            try {
                val value = if (chatMode == "evidence-preview") {
                    var parsed: Message? = null
                    repo.stream("/v1/chat/stream", JSONObject().put("question", text).put("archives", JSONArray(chatArchives.toList())).put("history", JSONArray(old.toJson())).put("locale", locale)) { event, data ->
                        if (start != generation || run != chatRun) throw CancellationException()
                        // progress shows the stage of the first step, and a malformed event only
                        // clears it. Each message event replaces parsed but keeps the id of the
                        // first one. "[DONE]" is skipped, and a delta carrying toolCalls fails the
                        // answer.
                        when (event) { "progress" -> chatProgress = runCatching { JSONObject(data).getJSONArray("steps").getJSONObject(0).getString("stage") }.getOrNull()
                            "message" -> if (data != "[DONE]") { if (JSONObject(data).getJSONObject("delta").has("toolCalls")) throw IllegalStateException(ui(locale, "aiChatFailed")); JSONObject(data).toMessage(search = true)?.let { parsed = it.copy(id = parsed?.id ?: it.id) } }
                            "error" -> throw ApiException(429, JSONObject(data).optString("message").ifBlank { ui(locale, "recognitionFailed") })
                        } }; parsed ?: throw IllegalStateException(ui(locale, "aiChatFailed"))
                } else {
                    // Without the streaming mode, the answer is a plain search over the chat
                    // archives, joined with commas, from offset 0.
                    val response = repo.search(text, chatArchives.joinToString(","), 0, locale)
                    if (start != generation || run != chatRun) throw CancellationException()
                    // The template's %s receives the total and %d receives the case word. A total
                    // of 1 picks "caseOne" and any other total picks "caseOther". Each found case
                    // follows as one bullet line with its title, attribution and optional note.
                    JSONObject().put("markdown", ui(locale, "searchAnswer").replace("%s", response.total.toString()).replace("%d", cases(response.total)) + if (response.items.isEmpty()) "" else "\n" + response.items.joinToString("\n") { "- **${it.title}** - ${by(it, locale)}${it.note?.let { note -> ", $note" }.orEmpty()}" }).toMessage(search = false) ?: Message("assistant", "...")
                }
                if (start != generation || run != chatRun) throw CancellationException()
                // dropLast removes the placeholder added before the request.
                messages = messages.dropLast(1) + value; chatError = null; saveConversation()
            } catch (cancelled: NetworkRequestCancelled) { if (start == generation && run == chatRun) { messages = old; chatError = null } } catch (_: CancellationException) { } catch (error: Exception) { if (start == generation && run == chatRun) { messages = old; chatError = error.message } }
            finally { if (start == generation && run == chatRun) { chatting = false; chatProgress = null } } }
    }

    // Bumping chatRun makes the running ask discard its result and skip its finally block, so
    // chatting is cleared here. A chat in progress is saved as it stands.
    fun stop() {
        chatRun++; chatJob?.cancel(); chatJob = null
        if (chatting) saveConversation(); chatting = false
    }

    // requireNotNull throws unless a token is stored for the endpoint. The profile is cached under
    // the signed-out scope key for offline restores in connect. A different user id bumps quotaRun
    // and clears quota, so a quota reply for the previous user is dropped. An email of "null" or
    // blank counts as none.
    private fun setAccount(response: JSONObject) { val responseToken = requireNotNull(vault.read(endpoint)); val profile = cachedAccountProfile(response, responseToken); val user = profile.getJSONObject("user"); prefs.edit().putString("profile_${libraryScope(endpoint, null)}", profile.toString()).apply(); if (userId != user.getString("id")) { quotaRun++; quota = null }; userId = user.getString("id"); handle = user.getString("handle"); email = user.optString("email").takeIf { it.isNotBlank() && it != "null" }; verified = user.optBoolean("verified"); appleAccount = profile.optBoolean("apple"); plan = profile.getString("plan") }
    // Any pending state that is unreadable, not fresh or for another endpoint is wiped, and null
    // is returned.
    private fun pendingGoogle() = (try { vault.read(GoogleAuth.STORAGE)?.let(PendingGoogle::from) } catch (_: Exception) { null })?.takeIf { it.isFresh(System.currentTimeMillis()) && it.endpoint == endpoint } ?: run { vault.write(GoogleAuth.STORAGE, null); null }
    // Bumping auth invalidates an exchange already in flight before the new pending state is
    // stored. The string returned is what GoogleAuth.start builds from it.
    fun beginGoogle(): String {
        auth++
        return PendingGoogle.create(endpoint).also { vault.write(GoogleAuth.STORAGE, it.json()); googlePending = true; authError = null }.let { GoogleAuth.start(it, locale) }
    }
    fun cancelGoogle() { auth++; vault.write(GoogleAuth.STORAGE, null); googlePending = false; googleBusy = false }
    // Ignored while an exchange runs. The pending state is erased before the exchange, so one
    // callback can be used only once. An access_denied error shows as cancelled and any other
    // error as failed. Guests with no pending state get google_expired.
    fun googleCallback(raw: String) {
        if (googleBusy) return
        val pending = pendingGoogle() ?: run { googlePending = false; if (userId == null) { authError = "google_expired"; tab = "account" }; return }
        val callback = try { GoogleAuth.callback(raw, pending) } catch (_: Exception) { authError = "google_invalid"; tab = "account"; return }
        vault.write(GoogleAuth.STORAGE, null); googlePending = false; tab = "account"
        if (callback is GoogleCallback.Error) { authError = if (callback.error == "access_denied") "google_cancelled" else "google_failed"; return }
        googleBusy = true; authError = null; val start = generation; val authRun = auth
        viewModelScope.launch { try { exchangeGoogle(JSONObject().put("client", "android").put("code", (callback as GoogleCallback.Code).code).put("code_verifier", pending.verifier)).let { response ->
            if (start != generation || authRun != auth) return@launch
            // The token must start with "app_" and be longer than 20 characters. Otherwise require
            // throws, and the user sees google_failed.
            val profile = accountProfile(response); val token = response.getString("token"); require(token.startsWith("app_") && token.length > 20)
            // The token is written before setAccount, which requires it. Bumping generation makes
            // older finally blocks skip their cleanup, which is why the busy flags are reset by
            // hand here.
            stop(); vault.write(endpoint, token); generation++; syncing = false; wallBusy = false; wallLoading = false; setAccount(profile); messages = emptyList(); currentConversationId = null; pinnedChatId = null; loadLibrary(); refreshQuota(); loadWall()
        } } catch (failure: Exception) { if (failure !is CancellationException && authRun == auth) authError = "google_failed" } finally { if (authRun == auth) googleBusy = false } }
    }
    // Follows the same sequence as the Google exchange, but network and token errors reach the
    // caller. A superseded login throws CancellationException, and cancelGoogle runs first so a
    // pending Google sign-in cannot finish afterwards.
    suspend fun login(name: String, password: String) { cancelGoogle(); authError = null; val run = auth; val start = generation; val repo = repository; val response = repo.json("/v1/account/login", JSONObject().put("handle", name).put("password", password).put("device", "CaseStudies Android")); if (start != generation || run != auth) throw CancellationException(); val profile = accountProfile(response); val token = response.getString("token"); require(token.startsWith("app_") && token.length > 20); stop(); vault.write(endpoint, token); generation++; syncing = false; wallBusy = false; wallLoading = false; setAccount(profile); messages = emptyList(); currentConversationId = null; pinnedChatId = null; loadLibrary(); refreshQuota(); loadWall() }
    // The repository is captured before the token is erased, so the revoke request still carries
    // the old token. The profile removal commits synchronously, and loadLibrary then loads the
    // guest library because userId is already null.
    fun logout(revoke: Boolean = true) { cancelGoogle(); val repo = repository; stop(); generation++; syncing = false; wallBusy = false; wallLoading = false; prefs.edit().remove("profile_${libraryScope(endpoint, null)}").commit(); vault.write(endpoint, null); userId = null; handle = null; email = null; verified = false; wall = emptyList(); pinnedChatId = null; plan = "free"; quotaRun++; quota = null; emailNotice = false; prefetchJob?.cancel(); messages = emptyList(); currentConversationId = null; loadLibrary(); if (revoke) viewModelScope.launch { runCatching { repo.json("/v1/account/logout", JSONObject()) } } }
    fun changeEndpoint(value: String) { cancelGoogle(); if (!validEndpoint(value)) { error = "Use HTTPS, or a local address for this debug build."; return }; stop(); searchJob?.cancel(); detailJob?.cancel(); generation++; syncing = false; wallBusy = false; wallLoading = false; endpoint = value.trimEnd('/'); prefs.edit().putString("endpoint", endpoint).apply(); userId = null; handle = null; email = null; verified = false; wall = emptyList(); pinnedChatId = null; plan = "free"; quotaRun++; quota = null; saved = emptyList(); messages = emptyList(); conversations = emptyList(); cards = emptyList(); closeDetail(); connect() }
    fun changeAppearance(value: String) { if (value !in listOf("system", "light", "dark")) return; appearance = value; prefs.edit().putString("appearance", value).apply() }
    // Unsupported locales are ignored. The search and home list are fetched again and the open
    // detail is closed, since they hold text in the old language.
    fun setLanguage(value: String) { if (value !in supportedLocales) return
        locale = value; prefs.edit().putString("locale", value).apply(); search(); closeDetail(); loadHome() }
    // With messages present a new chat starts first, so a saved conversation keeps the archives it
    // was asked with.
    fun toggleChatArchive(id: String) { if (id !in listOf("mistake", "genius", "change", "creatives", "startups")) return; if (messages.isNotEmpty()) newChat(); chatArchives = if (id in chatArchives) chatArchives - id else chatArchives + id }
    fun allChatArchives() { chatArchives = emptySet() }
    // Guests outside the streaming mode are sent to the account tab instead of asking.
    fun askCase(card: CaseCard) { newChat(); chatArchives = setOf(card.archive); if (userId == null && chatMode != "evidence-preview") { tab = "account"; return }; ask(ui(locale, "askCase").replace("%s", card.title)) }
    // Signed-in users queue a deletion for sync, and guests only persist locally.
    fun deleteConversation(id: String) { if (currentConversationId == id) { stop(); messages = emptyList(); currentConversationId = null }; conversations = conversations.filterNot { it.id == id }; if (userId != null) syncState.enqueue("conversation", id, null, true); persist() }
    // Quota is cleared at once, for guests too. An unlimited quota is read with the plan captured
    // at launch.
    fun refreshQuota() { val start = generation; val boundUser = userId; val run = ++quotaRun; val repo = repository; val boundPlan = plan; quota = null; if (boundUser == null) return; viewModelScope.launch { refreshQuota(repo, boundPlan, start, this@AppModel, boundUser, run) } }
    // Returns id and label pairs for the current archive. Any archive other than "startups" or
    // "creatives", including an empty one, gets the general list.
    fun getAvailableCategories(): List<Pair<String, String>> {
        val ids = when (archive) {
            "startups" -> listOf("ai", "fintech", "health", "bio", "consumer", "commerce", "tools", "hardware", "climate", "logistics", "education", "frontier")
            "creatives" -> listOf("advertising", "brand", "marketing", "pr", "product", "design", "content", "game", "model", "hustle", "work", "civic")
            else -> listOf("marketing", "advertising", "sales", "finance", "trading", "strategy", "product", "engineering", "tech", "legal", "people", "research")
        }
        return ids.map { it to categoryText(locale, archive, it) }
    }

    fun chatArchivesFromHome(id: String) { newChat(); chatArchives = setOf(id) }

    // Shows the first two results of an empty query in the "mistake" archive, and failures leave
    // the list as it was.
    private fun loadHome() {
        val start = generation
        viewModelScope.launch {
            try {
                val repo = repository
                val response = repo.search("", "mistake", 0, locale)
                if (start == generation) homeCards = response.items.take(2)
            } catch (_: Exception) { }
        }
    }

    // Guests match local saves by key, and signed-in users match wall entries by archive and id.
    fun isOnWall(card: CaseCard) = if (userId == null) saved.any { it.key == card.key } else wall.any { it.card?.archive == card.archive && it.card.id == card.id }

    // Guests are sent to sign in. A second save is ignored while the wall is busy or loading, and
    // the wall reloads after a successful save.
    fun saveCase(card: CaseCard) { if (userId == null) { tab = "account"; closeDetail(); return }; if (wallBusy || wallLoading) return; val start = generation; wallBusy = true; wallMessage = null; viewModelScope.launch { try { val repo = repository; repo.json("/v1/wall/case", JSONObject().put("archive", card.archive).put("id", card.id)); if (start == generation) loadWall() } catch (failure: Exception) { if (start == generation) error = failure.message } finally { if (start == generation) wallBusy = false } } }

    // On success the response is cached under "wall_" plus scope and the saved cases are
    // prefetched. On failure an ApiException below 500 shows loadFailed, while a 5xx or network
    // error falls back to the cached copy and marks the wall offline.
    fun loadWall() {
        if (userId == null) { wall = emptyList(); return }
        if (wallLoading) return
        val start = generation; val key = "wall_$scope"; wallLoading = true; wallMessage = null
        viewModelScope.launch {
            try { val repo = repository; val response = repo.json("/v1/wall"); if (start == generation) { wall = response.getJSONArray("items").objects().map(WallEntry::from); wallOffline = false; prefs.edit().putString(key, response.toString()).apply(); prefetchWall() } }
            catch (error: Exception) {
                if (error is CancellationException || start != generation) return@launch
                val cached = if (error is ApiException && error.status < 500) null else try { prefs.getString(key, null)?.let { JSONObject(it).getJSONArray("items").objects().map(WallEntry::from) } } catch (_: Exception) { null }
                if (cached != null) { wall = cached; wallOffline = true } else wallMessage = "loadFailed"
            }
            finally { if (start == generation) wallLoading = false }
        }
    }

    // After the server confirms, the entry is removed locally at once. loadWall then refreshes the
    // list unless a load is already running.
    fun removeWall(id: String) { if (wallBusy) return; val start = generation; wallBusy = true; viewModelScope.launch { try { val repo = repository; repo.json("/v1/wall", JSONObject().put("remove", id)); if (start == generation) { wall = wall.filterNot { it.id == id }; loadWall() } } catch (failure: Exception) { if (start == generation) wallMessage = failure.message } finally { if (start == generation) wallBusy = false } } }

    // An entry without a parseable body is ignored. The chat is rebuilt as the question, an empty
    // assistant message carrying the cited cases, and then the saved turns. currentConversationId
    // is cleared, so the next save creates a new local conversation linked to this pin.
    fun resumeWall(entry: WallEntry) {
        val body = try { entry.body?.let(::JSONObject) } catch (_: Exception) { null } ?: return
        stop(); requestedArchives = emptySet(); requestingArchives = emptySet(); chatArchives = body.optJSONArray("lit")?.strings()?.toSet()?.ifEmpty { null } ?: archiveBrands.map { it.id }.toSet(); pinnedChatId = entry.id; currentConversationId = null; chatError = null
        // Card keys are built as archive plus ":" plus id, and the text "null" counts as absent.
        val references = body.optJSONArray("cases")?.objects()?.map { CaseCard(it.getString("archive") + ":" + it.getString("id"), it.getString("id"), it.getString("archive"), it.getString("title"), it.optString("note"), it.optString("year"), "", locale, it.optString("key").takeIf { key -> key.isNotBlank() && key != "null" }, it.optBoolean("strong", true), it.optString("note").takeIf { note -> note.isNotBlank() && note != "null" }, it.optString("org").takeIf { org -> org.isNotBlank() && org != "null" }) } ?: emptyList()
        messages = listOf(Message("user", body.optString("question")), Message("assistant", "", references)) + (body.optJSONArray("turns")?.objects()?.map { Message(it.getString("role"), it.getString("content")) } ?: emptyList())
        tab = "chat"; closeDetail()
    }

    // Requires a signed-in user, an idle wall and chat, and a user message. The first message is
    // the question, so turns skip it along with blank messages. The title is cut to 200
    // characters. site is sent only when the chat uses exactly one archive.
    fun pinChat() {
        if (userId == null) { tab = "account"; return }
        if (wallBusy || chatting || messages.isEmpty()) return
        val start = generation; val run = chatRun; val question = messages.firstOrNull { it.role == "user" }?.content ?: return
        val citations = messages.flatMap { it.references }.distinctBy { it.key }
        val thread = JSONObject().put("lit", JSONArray(chatArchives.toList())).put("question", question).put("cases", JSONArray(citations.map(::savedCase))).put("turns", JSONArray(messages.drop(1).filterNot { it.content.isBlank() }.map { JSONObject().put("role", it.role).put("content", it.content) }))
        val body = JSONObject().put("title", question.take(200)).put("thread", thread); pinnedChatId?.let { body.put("id", it); thread.put("id", it) }
        chatArchives.singleOrNull()?.let { body.put("site", brand(it).host) }
        wallBusy = true; wallMessage = null
        // The wall reloads in any case, but the returned id is recorded only if no chat action
        // happened meanwhile.
        viewModelScope.launch { try { val repo = repository; val response = repo.json("/v1/wall/chat", body); if (start == generation) { loadWall(); if (run == chatRun) { pinnedChatId = response.getJSONObject("item").getString("id"); saveConversation(); wallMessage = "chatSaved" } } } catch (failure: Exception) { if (start == generation) wallMessage = failure.message } finally { if (start == generation) wallBusy = false } }
    }

    // An unknown action fails check before any request. delete clears the library, wall cache and
    // profile, then signs out without revoking. Other actions fetch the account again and require
    // it to be the same user.
    suspend fun updateProfile(action: String, value: String, old: String) {
        val start = generation; val run = auth; val boundUser = userId
        val repo = repository
        val body = JSONObject().put("action", action)
        when (action) { "email" -> body.put("email", value.trim()); "password" -> body.put("old", old).put("new", value); "rename" -> body.put("handle", value); "delete" -> body.put("password", value); else -> check(false) { "invalid profile action" } }
        repo.json("/v1/account/profile", body).let { response -> if (start != generation || run != auth || boundUser != userId) throw CancellationException(); if (action == "email") emailNotice = response.optBoolean("verificationSent"); if (action == "delete") { prefs.edit().remove(scope).remove("wall_$scope").remove("profile_${libraryScope(endpoint, null)}").apply(); logout(revoke = false); return@let }; repo.json("/v1/account/me").let { account ->
            if (start != generation || run != auth || boundUser != userId) throw CancellationException()
            require(account.getJSONObject("user").getString("id") == boundUser)
            setAccount(account)
        } }
    }

    // Returns false without a request when no email is known, and otherwise returns whether the
    // server sent a verification.
    suspend fun resendVerification(): Boolean { val address = email ?: return false; val start = generation; val response = repository.json("/v1/account/profile", JSONObject().put("action", "email").put("email", address)); if (start != generation) throw CancellationException(); emailNotice = response.optBoolean("verificationSent"); return emailNotice }

    // The release lookup uses a Repository built without the stored token. Success or failure,
    // checkedRelease is set true afterwards unless the generation moved.
    fun checkUpdates() {
        if (checkingRelease) return; val start = generation; checkingRelease = true; checkedRelease = false
        viewModelScope.launch {
            try { val latest = NativeRelease.latest(Repository(endpoint).json("/v1/downloads")); if (start == generation) latestRelease = latest }
            catch (_: Exception) { if (start == generation) latestRelease = null }
            finally { if (start == generation) { checkingRelease = false; checkedRelease = true } }
        }
    }

    // A 401 signs out locally without a revoke call.
    fun refreshAccount() { if (userId == null) return; val start = generation; viewModelScope.launch { try { val response = repository.json("/v1/account/me"); if (start == generation) { setAccount(response); refreshQuota() } } catch (failure: Exception) { if (start == generation && failure is ApiException && failure.status == 401) logout(revoke = false) } } }

    // Each archive can be requested once per question. Both the result and the in-flight mark
    // apply only while the chat run and generation are unchanged.
    fun requestMore(archive: String) { if (userId == null) { tab = "account"; return }; if (archive in requestingArchives || archive in requestedArchives) return; val question = messages.firstOrNull { it.role == "user" }?.content ?: return; val start = generation; val run = chatRun; requestingArchives = requestingArchives + archive; viewModelScope.launch { try { val response = repository.json("/v1/account/request-cases", JSONObject().put("archive", archive).put("question", question)); if (start == generation && run == chatRun) { if (response.optBoolean("queued") || response.optBoolean("duplicate")) requestedArchives = requestedArchives + archive else chatError = ui(locale, "loadFailed") } } catch (failure: Exception) { if (failure !is CancellationException && start == generation && run == chatRun) chatError = failure.message } finally { if (start == generation && run == chatRun) requestingArchives = requestingArchives - archive } } }

    private fun prefetchWall() {
        prefetchJob?.cancel(); val start = generation; val boundScope = scope
        // At most 40 cards, taken from wall entries of kind "save".
        val items = wall.filter { it.kind == "save" }.mapNotNull { it.card }.take(40); val repo = repository; val requestLocale = locale
        prefetchJob = viewModelScope.launch { prefetchWall(items, start, this@AppModel, boundScope, requestLocale, repo) }
    }

    // Guests get a fixed membership address with the language added. Signed-in users get a session
    // URL, which must pass validMembershipHandoff or a localized error is thrown.
    suspend fun membershipUrl(): String { if (userId == null) return "https://account.service.example/web/membership?lang=$locale"; val start = generation; val response = repository.json("/v1/account/web-session", JSONObject().put("lang", locale).put("plan", "monthly")); if (start != generation) throw CancellationException(); return response.getString("url").takeIf(::validMembershipHandoff) ?: throw IllegalArgumentException(ui(locale, "membershipFailed")) }
    // A missing library reads as "{}" and comes out empty. A parse error keeps the stored text,
    // blocks writes through libraryWritable and shows an error.
    private fun loadLibrary() { try { val root = JSONObject(prefs.getString(scope, "{}")!!); saved = root.optJSONArray("saved")?.objects()?.map(CaseCard::from) ?: emptyList(); conversations = root.optJSONArray("conversations")?.objects()?.map(Conversation::from) ?: emptyList(); syncState = root.optJSONObject("sync")?.let(LibrarySync::from) ?: LibrarySync(); libraryWritable = true
        // A signed-in library stored without "sync" has every saved case and conversation queued,
        // so existing local data is uploaded on the next sync.
        if (userId != null && !root.has("sync")) { saved.forEach { syncState.enqueue("saved", it.key, it.json()) }; conversations.forEach { syncState.enqueue("conversation", it.id, it.json()) }; persist() }
        syncStatus = if (userId == null) "Guest library stays on this device." else "Ready to sync. ${syncState.pending.size} changes pending."
        } catch (_: Exception) { libraryWritable = false; saved = emptyList(); conversations = emptyList(); syncState = LibrarySync(); error = "Could not read this device’s library. The saved data has been kept." } }
    // Returns false when writes are blocked or the commit fails. The sync queue is stored only for
    // signed-in users.
    internal fun persist(): Boolean { if (!libraryWritable) { error = "Saving is paused to protect the existing library."; return false }; val root = JSONObject().put("saved", JSONArray(saved.map(CaseCard::json))).put("conversations", JSONArray(conversations.map(Conversation::json))); if (userId != null) root.put("sync", syncState.json()); val committed = prefs.edit().putString(scope, root.toString()).commit(); if (!committed) error = "Could not save changes on this device. Sync is paused."; return committed }
    // The title is the first user message, cut to 100 characters, or "Conversation". The saved
    // entry moves to the front and keeps its wallEvidence.
    internal fun saveConversation() { if (messages.isEmpty()) return; val entry = conversations.firstOrNull { it.id == currentConversationId }; val value = Conversation(entry?.id ?: UUID.randomUUID().toString(), messages.firstOrNull { it.role == "user" }?.content?.take(100) ?: "Conversation", messages, archives = chatArchives.toList(), wallID = pinnedChatId, wallEvidence = entry?.wallEvidence); conversations = listOf(value) + conversations.filterNot { it.id == value.id }; currentConversationId = value.id; if (userId != null) syncState.enqueue("conversation", value.id, value.json()); persist() }

    // Runs only for an idle, signed-in, writable library, and persist runs first so a failed local
    // write blocks the upload.
    fun syncLibrary() {
        if (userId == null || syncing || chatting || !libraryWritable || !persist()) return
        val start = generation; val boundScope = scope; val repo = repository; val batch = syncState.batch()
        val body = JSONObject().put("changes", JSONArray(batch))
        // The limit counts UTF-8 bytes of the whole request body, and the batch stays queued.
        if (body.toString().toByteArray().size > 1_000_000) { syncStatus = "Upload is too large. Your changes remain saved here."; return }
        val currentConversation = currentConversationId; syncing = true; syncStatus = "Syncing…"
        viewModelScope.launch { try { val response = repo.json("/v1/account/library/sync", body); if (start == generation) {
            if (scope != boundScope) return@launch
            // Saved cases and conversations are rebuilt from the merged sync state. The open
            // conversation keeps its id only if it survived the merge.
            syncState = syncState.applyBatch(batch, response.getJSONObject("sync")); saved = syncState.saved.values.map(CaseCard::from); conversations = syncState.conversations.values.map(Conversation::from); currentConversationId = conversations.firstOrNull { it.id == currentConversation }?.id
            if (persist()) syncStatus = "Sync complete." else syncStatus = "Could not save synced changes on this device."
        } }
        catch (syncError: Exception) {
            // Cancellation is rethrown. Errors count only while the generation, endpoint and scope
            // are unchanged.
            if (syncError is CancellationException) throw syncError; if (start == generation && repo.endpoint == endpoint) {
            if (scope != boundScope) return@launch
            val code = (syncError as? ApiException)?.code
            // These server codes reset the queue but keep both tombstone sets, so local deletions
            // still reach the server.
            if (code in setOf("STALE_CHANGE", "INVALID_CHANGE", "LEGACY_UNQUALIFIED", "CONTENT_TOO_LARGE", "UNSYNCABLE_SENSITIVE_ARCHIVE")) { syncState = LibrarySync(tombstones = syncState.tombstones, conversationTombstones = syncState.conversationTombstones); loadWall() }
            // After 401, 402 or 403 the library is saved, then the user is signed out with a
            // revoke call.
            if (syncError is ApiException && (syncError.status == 401 || syncError.status == 402 || syncError.status == 403)) { persist(); logout(); return@launch }
            syncStatus = syncError.message ?: "Sync failed."
        } }
        finally { if (start == generation) syncing = false } }
    }
}
