// Stand-in for the case-study server the app talks to (https://service.example): a small
// HTTP server (com.sun.net.httpserver) on 127.0.0.1 over the data set in stubs/data (system property `stub.data`).
// Routing, auth, the SSE chat stream and the test hooks are here; the rest in the other Stub*.kt files.
package chat.casestudies.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** An error answered as {"code","message"} with [status]. */
internal class StubError(val status: Int, val code: String, message: String) : Exception(message)

class CaseStudiesStub(dataDir: File = File(System.getProperty("stub.data") ?: "stubs/data")) : AutoCloseable {
    private val library = StubLibrary(dataDir)
    private val accounts = StubAccounts(dataDir)
    private val downloads = JSONObject(File(dataDir, "downloads.json").readText()).getJSONArray("items")
    private val walls = HashMap<String, StubWall>()
    private val syncs = HashMap<String, StubSync>()
    private val lock = Any()
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val pool: ExecutorService = Executors.newCachedThreadPool { Thread(it, "case-studies-stub").apply { isDaemon = true } }

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Search answers 500 while set. */
    @Volatile var failSearch = false
    /** The Google start page answers error=access_denied while set. */
    @Volatile var refuseGoogle = false

    fun start(): CaseStudiesStub {
        server.executor = pool
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.start()
        return this
    }

    override fun close() { server.stop(0); pool.shutdownNow() }

    /** Puts an account on a plan ("free" or "pro"); membership billing is not rebuilt, so this is the only way. */
    fun setPlan(handle: String, plan: String) {
        require(plan in setOf("free", "pro")) { "Unknown plan $plan" }
        synchronized(lock) { accounts.byHandle(handle).plan = plan }
    }

    /** Uses up today's questions of the account. */
    fun spendQuota(handle: String) { synchronized(lock) { accounts.byHandle(handle).let { it.used = it.limit } } }

    /** Revokes every token of the account. */
    fun revokeAll(handle: String) { synchronized(lock) { accounts.revokeAll(accounts.byHandle(handle)) } }

    /** The Location the Google start page answers for the query string of the app's start URL. */
    fun googleRedirect(startUrlQuery: String): String = synchronized(lock) { accounts.googleStart(query(startUrlQuery.substringAfter('?')), refuseGoogle) }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val pair = it.split('=', limit = 2)
        URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val q = query(ex.requestURI.rawQuery)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() }
        try {
            val post = when (ex.requestMethod) { "GET" -> false; "POST" -> true; else -> throw StubError(405, "METHOD_NOT_ALLOWED", "Only GET and POST.") }
            val body = if (!post) JSONObject() else ex.requestBody.readBytes().toString(Charsets.UTF_8).let { text ->
                if (text.isBlank()) JSONObject() else try { JSONObject(text) } catch (_: JSONException) { throw StubError(400, "BAD_REQUEST", "The body is not a JSON object.") }
            }
            fun need(method: Boolean) { if (post != method) throw StubError(405, "METHOD_NOT_ALLOWED", "Use ${if (method) "POST" else "GET"} for $path.") }
            if (path == "/v1/chat/stream") { need(true); return chat(ex, body, token) }
            if (path == "/google/native/start") {
                need(false)
                // The start page answers its 302 at once, with no screen where a person signs in,
                // chooses an account or consents, unlike a real Google sign-in page; only
                // refuseGoogle and the checks in googleStart decide between a code and
                // access_denied.
                ex.responseHeaders.add("Location", synchronized(lock) { accounts.googleStart(q, refuseGoogle) })
                ex.sendResponseHeaders(302, -1)
                return
            }
            if (path in setOf("/signin", "/web/signin", "/web/membership")) {
                // The same short HTML body comes back with status 200 for all three paths, so no
                // sign-in form or membership page is served here, only a note to sign in from the
                // app.
                val page = "<!doctype html><title>Case Studies</title><p>Stand-in page $path: sign in from the app.</p>".toByteArray()
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
                ex.sendResponseHeaders(200, page.size.toLong())
                ex.responseBody.write(page)
                return
            }
            val detail = Regex("/v1/archives/([^/]+)/cases/([^/]+)").matchEntire(path)
            val answer = synchronized(lock) {
                fun user() = accounts.user(token) ?: throw StubError(401, "UNAUTHORIZED", "Please sign in again.")
                when (path) {
                    "/v1/health" -> { need(false); JSONObject().put("chatMode", "evidence-preview").put("accountUrl", url) }
                    "/v1/archives" -> { need(false); library.archives() }
                    "/v1/search" -> {
                        need(false)
                        if (failSearch) throw StubError(500, "SEARCH_FAILED", "Search is not available right now.")
                        val archives = (q["archive"] ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                        if (!HOSTS.keys.containsAll(archives)) throw StubError(400, "UNKNOWN_ARCHIVE", "Unknown archive.")
                        val offset = (q["offset"] ?: "0").toIntOrNull()?.takeIf { it >= 0 } ?: throw StubError(400, "BAD_REQUEST", "offset must be a whole number.")
                        library.search(q["q"] ?: q["query"] ?: "", archives, q["category"] ?: "", q["era"] ?: "", q["sort"] ?: "recent", offset, language(q["lang"] ?: q["locale"]))
                    }
                    "/v1/downloads" -> { need(false); JSONObject().put("items", downloads) }
                    "/v1/account/login" -> { need(true); accounts.login(body) }
                    "/v1/account/google" -> { need(true); accounts.google(body) }
                    "/v1/account/logout" -> { need(true); JSONObject().put("ok", true).put("revoked", accounts.revoke(token)) }
                    "/v1/account/me" -> { need(false); user().profile() }
                    "/v1/account/quota" -> { need(false); user().quota() }
                    "/v1/account/profile" -> {
                        need(true)
                        val account = user()
                        accounts.profile(account, token!!, body).also {
                            if (account !in accounts.all) { walls.remove(account.id); syncs.remove(account.id) }
                        }
                    }
                    "/v1/account/web-session" -> { need(true); user().let { accounts.webSession(body) } }
                    "/v1/account/request-cases" -> { need(true); accounts.requestCases(user(), body) }
                    "/v1/account/library/sync" -> { need(true); syncs.getOrPut(user().id) { StubSync() }.apply(body) }
                    "/v1/wall" -> user().let { wall(it).run { if (post) remove(body) else json() } }
                    "/v1/wall/case" -> { need(true); wall(user()).saveCase(body) }
                    "/v1/wall/chat" -> { need(true); wall(user()).saveChat(body) }
                    else -> {
                        if (detail == null) throw StubError(404, "NOT_FOUND", "No such path: $path")
                        need(false)
                        val (archive, id) = detail.destructured
                        library.detail(archive, URLDecoder.decode(id, "UTF-8"), language(q["lang"]))
                    }
                }
            }
            send(ex, 200, answer)
        } catch (e: StubError) {
            send(ex, e.status, JSONObject().put("code", e.code).put("message", e.message))
        } catch (e: Exception) {
            send(ex, if (e is JSONException) 400 else 500, JSONObject().put("code", if (e is JSONException) "BAD_REQUEST" else "INTERNAL")
                .put("message", e.message ?: e.javaClass.simpleName))
        }
    }

    private fun wall(account: StubAccount) = walls.getOrPut(account.id) { StubWall(library) }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) {
        if (ex.responseCode != -1) return  // a stream already under way just ends
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /**
     * POST /v1/chat/stream as server-sent events: progress per archive searched, then message events each carrying
     * the whole answer so far in `delta`, then `[DONE]`, then the response ends. A signed-in user whose questions
     * for the day are spent gets one `error` event instead; each answered question of a signed-in user counts.
     */
    private fun chat(ex: HttpExchange, body: JSONObject, token: String?) {
        val question = (body.opt("question") as? String)?.trim().orEmpty()
        if (question.isEmpty()) throw StubError(400, "INVALID_QUESTION", "Ask a question.")
        val archives = (body.optJSONArray("archives") ?: JSONArray()).let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
        if (!HOSTS.keys.containsAll(archives)) throw StubError(400, "UNKNOWN_ARCHIVE", "Unknown archive.")
        val history = body.optJSONArray("history") ?: JSONArray()
        val earlier = (0 until history.length()).mapNotNull { history.optJSONObject(it) }.filter { it.optString("role") == "user" }.map { it.optString("content") }
        val lang = language(body.optString("locale"))
        val events = mutableListOf<Pair<String, String>>()
        synchronized(lock) {
            val account = accounts.user(token)
            if (account != null && account.spent) {
                events += "error" to JSONObject().put("code", "QUOTA_SPENT").put("message", "You have used your ${account.limit} questions for today.").toString()
                return@synchronized
            }
            account?.let { it.used += 1 }
            (archives.ifEmpty { HOSTS.keys }).forEach {
                events += "progress" to JSONObject().put("steps", JSONArray().put(JSONObject().put("stage", "searching").put("archive", it).put("summary", library.titles[it]))).toString()
            }
            val answer = library.answer(question, archives, earlier, lang)
            val id = "msg_" + randomHex(8)
            for ((content, refs) in listOf(answer.lead to JSONArray(), answer.content to answer.references)) {
                val delta = JSONObject().put("role", "assistant").put("content", content).put("references", refs).put("mode", "evidence-preview")
                events += "message" to JSONObject().put("id", id).put("delta", delta).toString()
            }
            events += "message" to "[DONE]"
        }
        // Every event is built under the lock before the headers go out, so this stub sends the
        // whole stream in one burst, with no gap between progress and message events as an answer
        // written live would have.
        ex.responseHeaders.add("Content-Type", "text/event-stream; charset=utf-8")
        ex.responseHeaders.add("Cache-Control", "no-cache")
        ex.sendResponseHeaders(200, 0)
        for ((event, data) in events) {
            ex.responseBody.write("event: $event\ndata: $data\n\n".toByteArray())
            ex.responseBody.flush()
        }
    }
}

/** Runs the stand-in alone until the process is stopped, printing its URL. */
fun main() {
    val stub = CaseStudiesStub().start()
    println(stub.url)
    Thread.currentThread().join()
}
