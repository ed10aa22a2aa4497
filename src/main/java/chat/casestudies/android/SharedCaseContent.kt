/*
 * Replaces a case's content with a reviewed edition for the requested locale, and returns the case
 * unchanged when anything fails. `apply` first looks in a per-case cache that lasts five minutes.
 * On a miss it fetches a small index, checks it with `validateIndex` to get the edition URL, then
 * fetches the bundle. `decode` checks the bundle's hash and its structure across every edition.
 * `applyEdition` then builds the new detail from the entry for that locale. URLs are only ever
 * built from a fixed host plus checked values.
 */
package chat.casestudies.android

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SharedCaseContent {
    /**
     * `time` is the `System.nanoTime` reading taken before fetching. An empty `entries` list
     * records a 404 index, so a case without editions is not fetched again while the entry is
     * fresh.
     */
    private data class Cached(val time: Long, val entries: List<JSONObject>)
    private val languages = setOf("en", "zh-Hans", "zh-Hant", "ja", "ko", "es", "fr", "de", "pt-BR")
    private val archives = setOf("mistake", "genius", "change", "creatives", "startups")
    /**
     * Matches 64 lowercase hex characters, the form `decode` prints a SHA-256 digest in. `matches`
     * requires the whole string to match.
     */
    private val hash = Regex("[a-f0-9]{64}")
    /**
     * Keyed by "archive:id", for example "genius:some-case".
     */
    private val cache = ConcurrentHashMap<String, Cached>()

    fun indexUrl(archive: String, id: String): String {
        /**
         * Allows only the five known archives, and ids of 1 to 200 lowercase letters, digits or
         * hyphens, so the id cannot add path segments or a query.
         */
        require(archive in archives && id.matches(Regex("[a-z0-9-]{1,200}")))
        return "https://library.example/content/cases/$archive/$id/index.json"
    }

    /**
     * The edition URL is rebuilt from `revision`, and the index's `url` must equal it exactly, so
     * the index can only point at one file under editions. A missing key throws `JSONException`,
     * and a failed check throws `IllegalArgumentException`.
     */
    fun validateIndex(index: JSONObject): String {
        require(index.getInt("schemaVersion") == 1)
        require(hash.matches(index.getString("revision")))
        require(hash.matches(index.getString("sha256")))
        require(index.getInt("editionCount") in 1..9)
        val url = "https://library.example/content/editions/${index.getString("revision")}.json"
        require(index.getString("url") == url)
        return url
    }

    fun decode(bytes: ByteArray, index: JSONObject, key: String): List<JSONObject> {
        // Checking the index again here means `decode` never trusts an index that was not
        // validated.
        validateIndex(index)
        require(bytes.size <= 2_000_000)
        // Each byte becomes two lowercase hex digits, giving the 64-character form stored in the
        // index's `sha256`.
        val actual = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        require(actual == index.getString("sha256"))
        val root = JSONObject(String(bytes))
        require(root.getInt("schemaVersion") == 1)
        require(root.getString("revision") == index.getString("revision"))
        val entries = root.getJSONArray("entries").objects()
        // The count must match `editionCount` (1 to 9) and locales must be unique, so each locale
        // appears at most once.
        require(entries.size == index.getInt("editionCount"))
        require(entries.map { it.getString("locale") }.distinct().size == entries.size)
        var sharedIds: List<String>? = null
        var sharedLayout: ReaderLayout? = null
        // The layout may be null, so a separate flag marks whether the first one was taken.
        var layoutSeen = false
        entries.forEach { edition ->
            require(edition.getInt("schemaVersion") == 1 && edition.getString("key") == key)
            require(edition.getString("locale") in languages)
            listOf("revision", "sourceSha256", "editorialSha256").forEach {
                require(hash.matches(edition.getString(it)))
            }
            require(edition.getString("title").isNotBlank())
            require(edition.getString("summary").isNotBlank())
            val sections = edition.getJSONArray("sections").objects()
            require(sections.isNotEmpty())
            val ids = sections.map { it.getString("id") }
            require(ids.distinct().size == ids.size)
            require(ids.all { it.isNotBlank() })
            // The first edition stores its section ids. Every later edition must list the same ids
            // in the same order.
            sharedIds?.let { require(it == ids) } ?: run { sharedIds = ids }
            sections.forEach {
                require(it.getString("title").isNotBlank() && it.getString("body").isNotBlank())
                // `optString` gives an empty string when `kind` is missing, so a missing kind
                // fails this check too.
                require(it.optString("kind") in setOf("reported", "analysis", "mixed"))
            }
            val layout = ReaderLayout.optional(edition, sections.map(CaseSection::from))
            // Every edition must produce an equal layout, compared with `==`.
            if (layoutSeen) require(sharedLayout == layout) else { sharedLayout = layout; layoutSeen = true }
            val sources = edition.getJSONArray("sources").objects()
            require(sources.isNotEmpty())
            sources.forEach {
                val url = URI(it.getString("url"))
                // Each source must be an absolute http or https URL with a host and no user info.
                // A malformed URL makes `URI` throw, which fails the whole decode.
                require(url.scheme in setOf("https", "http") && !url.host.isNullOrEmpty() && url.userInfo == null)
                require(it.getString("title").isNotBlank())
            }
            val review = edition.getJSONObject("review")
            require(hash.matches(review.getString("evidenceSha256")))
            require(review.getString("date").isNotBlank() && review.getString("reviewer").isNotBlank())
        }
        return entries
    }

    /**
     * Returns null on 404 and the body on 200, and throws on any other status, including
     * redirects, which are not followed. `limit` is checked against Content-Length, which is -1
     * when unknown and so passes. It is checked again while reading, so a 5000-byte body sent
     * against a limit of 4096 fails partway through.
     */
    private suspend fun fetch(urlValue: String, limit: Int): ByteArray? = withContext(Dispatchers.IO) {
        val connection = (URL(urlValue).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; connectTimeout = 4_000; readTimeout = 4_000
            setRequestProperty("Accept", "application/json")
        }
        try {
            currentCoroutineContext().ensureActive()
            when (connection.responseCode) {
                404 -> null
                200 -> {
                    require(connection.contentType.orEmpty().substringBefore(';').trim() == "application/json")
                    require(connection.contentLengthLong <= limit)
                    ByteArrayOutputStream().use { output ->
                        connection.inputStream.use { input ->
                            val buffer = ByteArray(8192)
                            while (true) {
                                // Cancellation is checked between reads. A blocked read still
                                // waits up to the 4-second read timeout.
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                require(output.size() + read <= limit)
                                output.write(buffer, 0, read)
                            }
                        }
                        output.toByteArray()
                    }
                }
                else -> throw IllegalArgumentException("Failed requirement.")
            }
        } finally { connection.disconnect() }
    }

    /**
     * True when the response already has the requested supported locale and a well-formed
     * revision, so no reviewed edition needs to be fetched.
     */
    internal fun isReviewedResponse(actualLocale: String, requestedLocale: String, revision: String?): Boolean =
        actualLocale.normalizedContentLocale() == requestedLocale.normalizedContentLocale() &&
            requestedLocale.normalizedContentLocale() in languages && revision != null && hash.matches(revision)

    suspend fun apply(original: CaseDetail, locale: String, apiRevision: String? = null): CaseDetail {
        // Unsupported locales and already-reviewed responses return at once, without using the
        // network.
        if (locale !in languages || isReviewedResponse(original.card.locale, locale, apiRevision)) return original
        val key = "${original.card.archive}:${original.card.id}"
        return try {
            val now = System.nanoTime()
            // Cached editions are reused for five minutes.
            val entries = cache[key]?.takeIf { now - it.time < 300_000_000_000 }?.entries ?: run {
                val indexBytes = fetch(indexUrl(original.card.archive, original.card.id), 4096)
                val fetched = if (indexBytes == null) emptyList() else {
                    val index = JSONObject(String(indexBytes))
                    // A missing edition file throws here. The catch below then returns the
                    // original, and nothing is cached for that attempt.
                    decode(fetch(validateIndex(index), 2_000_000) ?: error("Missing reviewed edition"), index, key)
                }
                // The whole map is cleared once it holds more than 256 keys, which bounds memory.
                // The new result is stored after that.
                if (cache.size > 256) cache.clear(); cache[key] = Cached(now, fetched); fetched
            }
            currentCoroutineContext().ensureActive()
            // When there is no edition for the locale, the case is returned unchanged.
            val edition = entries.firstOrNull { it.getString("locale") == locale } ?: return original
            applyEdition(original, edition)
        } catch (cancellation: CancellationException) {
            // Cancellation is rethrown so it reaches the coroutine. Every other exception falls
            // back to the original.
            throw cancellation
        } catch (exception: Exception) { original }
    }

    /**
     * Can throw when the key or locale does not match, or when the archive is unknown to
     * `getValue`.
     */
    internal fun applyEdition(original: CaseDetail, edition: JSONObject): CaseDetail {
        val key = "${original.card.archive}:${original.card.id}"
        require(edition.getString("key") == key)
        val locale = edition.getString("locale"); require(locale in languages)
        val host = mapOf("mistake" to "beta.example", "genius" to "alpha.example", "startups" to "epsilon.example", "change" to "gamma.example", "creatives" to "delta.example").getValue(original.card.archive)
        val prefix = if (locale == "en") "" else if (locale == "zh-Hans") "/zh" else "/$locale"
        // Companies come from the edition only when it has a `companies` array. `org` is rebuilt
        // from them only in that case.
        val companies = edition.optJSONArray("companies")?.strings() ?: original.companies
        val sections = edition.getJSONArray("sections").objects().map(CaseSection::from)
        // The hero, related items, links, `asOf` and note are cleared, and `readerLayout` is
        // rebuilt from the edition's own sections.
        return original.copy(
            card = original.card.copy(
                title = edition.getString("title"),
                summary = edition.getString("summary"),
                era = edition.readerText("era") ?: original.card.era,
                category = edition.readerText("category") ?: original.card.category,
                locale = locale,
                org = if (edition.has("companies")) companies.joinToString(" · ") else original.card.org,
                companies = companies,
                note = null,
            ),
            sections = sections,
            sources = edition.getJSONArray("sources").objects().map(CaseSource::from),
            url = "https://$host$prefix/w/${original.card.id}/",
            companies = companies,
            hero = null,
            related = emptyList(),
            asOf = null,
            links = emptyList(),
            contentRevision = edition.getString("revision"),
            grade = edition.readerText("grade"),
            readerLayout = ReaderLayout.optional(edition, sections),
        )
    }
}
