/*
 * Talks to the case-study server over HttpURLConnection with org.json bodies. Every call takes the
 * same path: open configures a connection without sending anything, blocking runs send and the
 * read on Dispatchers.IO, and the connection is disconnected when the call ends. send writes the
 * body and turns a non-2xx status into ApiException. stream parses server-sent events with
 * nextEvent, and chat reduces those events to progress, delta and references objects.
 */
package chat.casestudies.android

import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** A non-2xx answer: the HTTP status, the server's `message` and its `code`, if any. */
class ApiException(val status: Int, message: String, val code: String? = null) : Exception(message)

/** A request that ended because its coroutine was cancelled. */
class NetworkRequestCancelled : CancellationException("Request cancelled.")

/** One page of search results; more is true while the server holds further results. */
class SearchPage(val items: List<CaseCard>, val total: Int, val more: Boolean)

/**
 * The case-study server at [endpoint]. The token, when there is one, goes as a bearer header.
 * Transport failures surface as they are (IOException and the like), never as ApiException.
 */
class Repository(val endpoint: String, private val token: String? = null) {
    /** GET when body is null, otherwise POST of the JSON body. The answer must be a JSON object. */
    suspend fun json(path: String, body: JSONObject? = null): JSONObject = request(path, body, "application/json") { connection ->
        JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

    /**
     * Posts body and hands each server-sent event to onEvent as (event name, data) on the caller's
     * context, until the server closes the response. An exception thrown by onEvent ends the stream.
     */
    suspend fun stream(path: String, body: JSONObject, onEvent: suspend (event: String, data: String) -> Unit) {
        // Opened before the try, so the finally can disconnect it whatever happens afterwards.
        val connection = open(path, body, "text/event-stream")
        try {
            // Sending and reading the status share one blocking call; the reader is then kept for
            // every later event.
            val reader = blocking(connection) { send(connection, body); connection.inputStream.bufferedReader() }
            while (true) {
                // Each read is its own blocking call, so cancelling between events still
                // disconnects. A null from nextEvent, meaning the end of the response, ends the
                // loop, and onEvent runs back on the caller's context.
                val (event, data) = blocking(connection) { nextEvent(reader) } ?: break
                onEvent(event, data)
            }
        } finally { connection.disconnect() }
    }

    suspend fun search(query: String, archive: String, offset: Int, locale: String, category: String = "", era: String = "", sort: String = "recent", dial: Int? = null): SearchPage {
        val page = json("/v1/search?q=${enc(query)}&archive=${enc(archive)}&offset=$offset&lang=${enc(locale)}&category=${enc(category)}&era=${enc(era)}&sort=${enc(sort)}" + (dial?.let { "&dial=$it" } ?: ""))
        val items = page.getJSONArray("items").objects().map(CaseCard::from)
        val total = page.getInt("total")
        // The server's more wins when present; otherwise it is derived. For example, offset 0 with
        // 3 of 4 items gives true, while offset 3 with 1 item gives 4 < 4, which is false.
        return SearchPage(items, total, page.optBoolean("more", offset + items.size < total))
    }

    /**
     * Each item needs id, title and count; a missing one makes the JSON getter throw.
     */
    suspend fun archives(): List<Archive> =
        json("/v1/archives").getJSONArray("items").objects().map { Archive(it.getString("id"), it.getString("title"), it.getInt("count")) }

    /** The case in card.locale, then the reviewed edition for that locale where one applies. */
    suspend fun detail(card: CaseCard): CaseDetail {
        val response = json("/v1/archives/${card.archive}/cases/${enc(card.id)}?lang=${enc(card.locale)}")
        return SharedCaseContent.apply(CaseDetail.fromApi(response), card.locale, response.readerText("contentRevision"))
    }

    /**
     * The chat stream as typed events: progress (summary), delta (the text added since the last
     * one) and references (items, mode). An error event throws like AppModel.ask's.
     */
    suspend fun chat(question: String, archives: Set<String>, history: List<Message>, locale: String, onEvent: suspend (JSONObject) -> Unit) {
        // The full answer text forwarded so far, kept across the events of this one call.
        var sent = ""
        stream("/v1/chat/stream", JSONObject().put("question", question).put("archives", JSONArray(archives.toList())).put("history", JSONArray(history.toJson())).put("locale", locale)) { event, data ->
            when (event) {
                "progress" -> onEvent(JSONObject().put("type", "progress").put("summary", runCatching { JSONObject(data).getJSONArray("steps").getJSONObject(0).getString("stage") }.getOrDefault("")))
                "message" -> if (data != "[DONE]") {
                    // The [DONE] marker is skipped. With sent "Hel" and content "Hello", only "lo"
                    // goes out; content that doesn't start with sent, or doesn't grow it, sends
                    // nothing and leaves sent unchanged.
                    val delta = JSONObject(data).getJSONObject("delta"); val content = delta.optString("content")
                    // Each message carries the whole answer so far; only what extends it is sent on.
                    if (content.startsWith(sent) && content.length > sent.length) { onEvent(JSONObject().put("type", "delta").put("text", content.substring(sent.length))); sent = content }
                    // References are forwarded whenever a delta carries them, whether or not its
                    // text grew.
                    delta.optJSONArray("references")?.let { onEvent(JSONObject().put("type", "references").put("items", it).put("mode", delta.optString("mode"))) }
                }
                "error" -> throw ApiException(429, JSONObject(data).optString("message"))
            }
        }
    }

    /**
     * The path is appended to endpoint as given; openConnection only prepares the connection, and
     * nothing is sent yet.
     */
    private fun open(path: String, body: JSONObject?, accept: String): HttpURLConnection =
        (URL(endpoint + path).openConnection() as HttpURLConnection).apply {
            // Connecting may take 15 s and each read 60 s, so a stream that stays silent longer
            // than that fails with a timeout.
            connectTimeout = 15_000; readTimeout = 60_000
            setRequestProperty("Accept", accept)
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) { requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json; charset=utf-8") }
        }

    private suspend fun <T> request(path: String, body: JSONObject?, accept: String, read: (HttpURLConnection) -> T): T {
        val connection = open(path, body, accept)
        try { return blocking(connection) { send(connection, body); read(connection) } }
        finally { connection.disconnect() }
    }

    // Writes the body, if any, and throws ApiException for a non-2xx status.
    private fun send(connection: HttpURLConnection, body: JSONObject?) {
        // toByteArray encodes UTF-8, matching the content type's charset; use closes the output
        // stream, which completes the body.
        body?.let { b -> connection.outputStream.use { it.write(b.toString().toByteArray()) } }
        // Reading responseCode sends the request and waits for the status.
        val status = connection.responseCode
        if (status in 200..299) return
        // A missing or non-JSON error body becomes null here, so the message falls back to, for
        // example, "HTTP 503".
        val error = runCatching { JSONObject(connection.errorStream.bufferedReader().use { it.readText() }) }.getOrNull()
        throw ApiException(status, error?.readerText("message") ?: "HTTP $status", error?.readerText("code"))
    }

    // Runs blocking I/O on Dispatchers.IO. Cancelling the caller disconnects the connection, which
    // ends a blocked read, and the call ends in NetworkRequestCancelled.
    private suspend fun <T> blocking(connection: HttpURLConnection, work: () -> T): T = try {
        coroutineScope {
            val call = coroutineContext.job
            // UNDISPATCHED starts the watcher at once, so it is already waiting before work
            // begins. Its finally disconnects only when this scope itself was cancelled, which
            // makes a blocked read or write fail.
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) { try { awaitCancellation() } finally { if (call.isCancelled) connection.disconnect() } }
            // Cancelling the watcher after work, whether it succeeded or not, lets coroutineScope
            // return, since it waits for its children. call isn't cancelled then, so the
            // connection is left for the caller to close.
            try { withContext(Dispatchers.IO) { work() } } finally { watcher.cancel() }
        }
    } catch (failure: Exception) { throw if (failure is CancellationException || !currentCoroutineContext().isActive) NetworkRequestCancelled() else failure }

    // Reads one event: "event:" names it (default "message"), "data:" lines are joined by new
    // lines, ":" lines are comments, and a blank line or the end of the response ends it.
    private fun nextEvent(reader: BufferedReader): Pair<String, String>? {
        var event = "message"; val data = mutableListOf<String>()
        while (true) {
            // At the end of the response, collected data still forms a last event; with none, null
            // is returned and stream stops.
            val line = reader.readLine() ?: return if (data.isEmpty()) null else event to data.joinToString("\n")
            when {
                // A blank line with no data dispatches nothing and resets the name, so an event
                // line with no data is dropped.
                line.isEmpty() -> if (data.isNotEmpty()) return event to data.joinToString("\n") else event = "message"
                line.startsWith(":") -> Unit
                else -> { val field = line.substringBefore(':'); val value = line.substringAfter(':', "").removePrefix(" ")
                    // Other fields, such as id or retry, are ignored; "data: a" followed by "data:
                    // b" gives "a\nb".
                    if (field == "event") event = value else if (field == "data") data += value }
            }
        }
    }
}
