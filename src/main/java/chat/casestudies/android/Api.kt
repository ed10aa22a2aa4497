/*
 * Shared helpers with no state of their own: storage keys for libraries and cached details, URL
 * encoding, the endpoint check, JSON array and message conversion, a card's byline and
 * content-locale normalization. Each works only on its arguments, plus BuildConfig.DEBUG in the
 * endpoint check.
 */
package chat.casestudies.android

import java.net.URI
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/** The key under which one endpoint's library, for a user or for the guest, is stored. */
fun libraryScope(endpoint: String, userId: String?): String = "library:$endpoint:${userId ?: "guest"}"

/** Where a case detail is cached, per library scope, case key and content locale. */
fun detailCacheKey(scope: String, key: String, locale: String): String = "detail_${scope}_${key}_$locale"

/**
 * The cache key a detail result may still be applied under. Callers pass the generation their
 * work started in and compare the key with the one fixed at tap time.
 */
fun closedSelectionKey(scope: String, key: String, locale: String, generation: Int): String = detailCacheKey(scope, key, locale)

/** Encodes one path segment or query value. */
fun enc(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

/** HTTPS with a host; plain HTTP to a local address only in a debug build. */
fun validEndpoint(value: String): Boolean = try {
    // A malformed address makes URI throw, and the catch below turns that failure, like any other,
    // into false.
    val uri = URI(value.trim())
    !uri.host.isNullOrBlank() && (uri.scheme == "https" || BuildConfig.DEBUG && uri.scheme == "http" && uri.host in setOf("localhost", "127.0.0.1", "10.0.2.2", "[::1]"))
} catch (_: Exception) { false }

/**
 * Indices 0 until length keep array order and give an empty list for an empty array; an element
 * that isn't an object makes getJSONObject throw.
 */
fun objects(array: JSONArray): List<JSONObject> = (0 until array.length()).map { array.getJSONObject(it) }

/**
 * The extension compiles to a static method with the same JVM signature as objects(JSONArray), so
 * it needs a different JVM name.
 */
@JvmName("objectsOf")
fun JSONArray.objects(): List<JSONObject> = objects(this)

/**
 * A streamed message event ({"delta": {...}}) when search is true, otherwise a locally built
 * {"markdown": ...} answer. Null when there is no text to show.
 */
fun JSONObject.toMessage(search: Boolean): Message? = if (search) getJSONObject("delta").takeIf { it.has("content") }?.let { delta ->
    Message.from(JSONObject(delta.toString()).put("role", delta.readerText("role") ?: "assistant").put("id", delta.readerText("id") ?: readerText("id") ?: ""))
} else readerText("markdown")?.let { Message("assistant", it) }

fun List<Message>.toJson(): List<JSONObject> = map { it.json() }

/** The organisation, era and category a card is known by, in locale. */
fun by(card: CaseCard, locale: String): String =
    listOfNotNull(card.org ?: card.companies.firstOrNull(), card.era.ifBlank { null }, card.category.ifBlank { null }?.let { categoryText(locale, card.archive, it) }).joinToString(" · ")

/**
 * One of the content locales (en, zh-Hans, zh-Hant, ja, ko, es, fr, de, pt-BR) for a locale
 * tag; a blank tag is en, and another language stays as given. Callable as
 * normalizedContentLocale(tag) and as tag.normalizedContentLocale().
 */
val normalizedContentLocale: String.() -> String = {
    val parts = trim().replace('_', '-').split('-').filter { it.isNotBlank() }
    val language = parts.firstOrNull()?.lowercase() ?: "en"
    when {
        // A Hant script or a TW, HK or MO region picks Traditional: "zh_TW" splits into [zh, TW]
        // and gives zh-Hant, while "zh-CN" or a bare "zh" gives zh-Hans.
        language == "zh" -> if (parts.any { it.equals("Hant", true) || it.uppercase() in setOf("TW", "HK", "MO") }) "zh-Hant" else "zh-Hans"
        // Every Portuguese tag, "pt-PT" included, maps to pt-BR; any other tag keeps only its
        // lowercased language, so "en-US" gives en.
        language == "pt" -> "pt-BR"
        else -> language
    }
}
