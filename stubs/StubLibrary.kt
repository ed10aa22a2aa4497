// Stand-in for the case-study server's archives (service.example: /v1/archives, /v1/search, case pages) over the small
// data set in stubs/data, and for its AI answer writer behind /v1/chat/stream, which cannot be had here: the stand-in
// writes its answer from a search of this data within the chosen archives and cites the cases it found.
package chat.casestudies.stub

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal val HOSTS = linkedMapOf(
    "mistake" to "archive-one.example", "genius" to "archive-two.example", "change" to "archive-three.example",
    "creatives" to "archive-four.example", "startups" to "archive-five.example",
)
internal val LOCALES = listOf("en", "zh-Hans", "zh-Hant", "ja", "ko", "es", "fr", "de", "pt-BR")

/** A requested language: one of the nine locales, anything else (blank included) is English. */
internal fun language(raw: String?): String = raw?.takeIf { it in LOCALES } ?: "en"

/** Lower-case words and numbers; a plural "s" is dropped so "mistakes" finds "mistake". */
internal fun words(text: String): List<String> = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+"))
    .filter { it.length >= 2 || it.any { ch -> ch.code >= 0x2E80 } }
    .map { if (it.length > 4 && it.endsWith("s") && !it.endsWith("ss")) it.dropLast(1) else it }.distinct()

internal class StubCase(val archive: String, val j: JSONObject) {
    val id: String = j.getString("id")
    val key get() = "$archive:$id"
    val year get() = j.getInt("year")
    val published: String get() = j.getString("published")
    val era get() = if (year >= 2020) "$year" else "${year / 10 * 10}s"
    fun langOf(l: String) = if (j.has(l)) l else "en"
    fun text(l: String): JSONObject = j.getJSONObject(langOf(l))

    /** Searchable text with its weight: title 4, companies 3, summary and category 2, the rest 1; in [l] and English. */
    fun fields(l: String): List<Pair<String, Int>> {
        val out = mutableListOf(j.getJSONArray("companies").toString().lowercase() to 3, j.getString("category") to 2)
        for (t in setOf(text(l), text("en"))) {
            out += t.getString("title").lowercase() to 4
            out += t.getString("summary").lowercase() to 2
            out += "${t.optString("tradeOut")} ${t.optString("relevance")}".lowercase() to 1
            val sections = t.getJSONArray("sections")
            for (i in 0 until sections.length()) sections.getJSONObject(i).let { out += "${it.getString("title")} ${it.getString("body")}".lowercase() to 1 }
        }
        return out
    }

    /** The score of [tokens] on this case and the tokens found. */
    fun score(tokens: List<String>, l: String): Pair<Int, Set<String>> {
        val fields = fields(l)
        val found = tokens.associateWith { t -> fields.filter { t in it.first }.maxOfOrNull { it.second } ?: 0 }.filterValues { it > 0 }
        return found.values.sum() to found.keys
    }
}

internal class StubLibrary(dir: File) {
    val titles = LinkedHashMap<String, String>()
    val cases = HOSTS.keys.flatMap { archive ->
        val root = JSONObject(File(dir, "$archive.json").readText())
        titles[archive] = root.getString("title")
        val list = root.getJSONArray("cases")
        (0 until list.length()).map { StubCase(archive, list.getJSONObject(it)) }
    }

    fun find(archive: String, id: String) = cases.firstOrNull { it.archive == archive && it.id == id }

    fun archives() = JSONObject().put("items", JSONArray(titles.map { (id, title) ->
        JSONObject().put("id", id).put("title", title).put("count", cases.count { it.archive == id })
    }))

    /** CaseCard JSON in the requested language where the case has it; empty optional keys are left out. */
    fun card(c: StubCase, l: String): JSONObject {
        val t = c.text(l)
        val companies = c.j.getJSONArray("companies")
        return JSONObject().put("key", c.key).put("id", c.id).put("archive", c.archive).put("title", t.getString("title"))
            .put("summary", t.getString("summary")).put("era", c.era).put("category", c.j.getString("category"))
            .put("locale", c.langOf(l)).put("companies", companies).put("no", c.j.getInt("no")).apply {
                if (companies.length() > 0) put("org", companies.getString(0))
                t.optString("tradeOut").takeIf { it.isNotBlank() }?.let { put("tradeOut", it) }
            }
    }

    /** The case page in CaseDetail.fromApi's shape (plus `markdown` and `citations`). */
    fun detail(archive: String, id: String, l: String): JSONObject {
        val c = find(archive, id) ?: throw StubError(404, "NOT_FOUND", "There is no case \"$id\" in this archive.")
        val t = c.text(l)
        val sections = t.getJSONArray("sections")
        val sources = c.j.getJSONArray("sources")
        val related = cases.filter { it.archive == archive && it != c }
            .sortedByDescending { it.j.getString("category") == c.j.getString("category") }.take(2)
        val markdown = StringBuilder("# ${t.getString("title")}")
        val layout = JSONArray()
        for (i in 0 until sections.length()) sections.getJSONObject(i).let {
            markdown.append("\n\n## ${it.getString("title")}\n\n${it.getString("body")}")
            layout.put(JSONObject().put("id", it.getString("id")).put("role", it.getString("id")))
        }
        return card(c, l).put("contentLanguage", c.langOf(l))
            .put("contentRevision", sha256Hex(JSONArray().put(t).put(sources).toString()))
            .put("canonicalUrl", "https://${HOSTS[archive]}/w/$id/")
            .put("sections", sections).put("sources", sources).put("citations", sources).put("markdown", markdown.toString())
            .put("related", JSONArray(related.map { card(it, l) })).put("grade", c.j.getString("grade")).put("asOf", c.published)
            .apply {
                t.optString("relevance").takeIf { it.isNotBlank() }?.let { put("relevance", it) }
                c.j.optJSONObject("hero")?.let { put("hero", it) }
                if (c.j.optBoolean("layout")) put("readerLayout", JSONObject().put("schemaVersion", 1).put("baseline", "ios-1.4.1-48").put("sections", layout))
            }
    }

    /** Years an era filter stands for: "" all, "before1940", a decade "1980s", or one year "2021". */
    private fun years(era: String): IntRange = when {
        era.isEmpty() -> Int.MIN_VALUE..Int.MAX_VALUE
        era == "before1940" -> Int.MIN_VALUE..1939
        era.matches(Regex("\\d{3}0s")) -> era.dropLast(1).toInt().let { it..it + 9 }
        era.matches(Regex("\\d{4}")) -> era.toInt()..era.toInt()
        else -> throw StubError(400, "INVALID_ERA", "Unknown era \"$era\".")
    }

    /** Every word of [query] must occur; paged by [offset], [PAGE] cases a page. */
    fun search(query: String, archives: Set<String>, category: String, era: String, sort: String, offset: Int, l: String): JSONObject {
        val range = years(era)
        val tokens = words(query)
        val hits = cases.filter { (archives.isEmpty() || it.archive in archives) && (category.isEmpty() || it.j.getString("category") == category) && it.year in range }
            .map { it to it.score(tokens, l) }.filter { it.second.second.size == tokens.size }
        val sorted = when (sort) {
            "", "recent" -> hits.sortedByDescending { it.first.published }
            "relevance" -> hits.sortedWith(compareByDescending<Pair<StubCase, Pair<Int, Set<String>>>> { it.second.first }.thenByDescending { it.first.published })
            "oldest" -> hits.sortedBy { it.first.year }
            "newest" -> hits.sortedByDescending { it.first.year }
            "title" -> hits.sortedBy { it.first.text(l).getString("title").lowercase() }
            else -> throw StubError(400, "INVALID_SORT", "Unknown sort \"$sort\".")
        }
        val page = sorted.drop(offset).take(PAGE)
        return JSONObject().put("items", JSONArray(page.map { card(it.first, l) })).put("total", sorted.size)
            .put("more", offset + page.size < sorted.size).put("offset", offset)
    }

    class Answer(val lead: String, val content: String, val references: JSONArray)

    /**
     * The stand-in answer writer: ranks the cases of [archives] (empty: all) by the words of the question and of the
     * thread's earlier questions, keeps those within reach of the best, and writes a short answer citing up to three.
     */
    fun answer(question: String, archives: Set<String>, earlier: List<String>, l: String): Answer {
        val de = l == "de"
        val pool = cases.filter { archives.isEmpty() || it.archive in archives }
        val tokens = words((earlier + question).joinToString(" ")).filter { it !in STOP }
        val hits = pool.map { c -> c.score(tokens, l).let { Triple(c, it.first, it.second) } }.filter { it.second > 0 }.sortedByDescending { it.second }
        val found = hits.filter { it.second * 10 >= hits.first().second * 3 }.take(3)
        val where = if (archives.isEmpty()) (if (de) "allen Archiven" else "all archives") else archives.mapNotNull { titles[it] }.joinToString(", ")
        if (found.isEmpty()) return (if (de) "Noch kein Fall in $where passt zu „$question“. Versuche andere Worte oder bitte um weitere Fälle."
            else "No case in $where matches “$question” yet. Try other words, or request more cases.").let { Answer(it, it, JSONArray()) }
        val lead = if (de) "${found.size} ${if (found.size == 1) "Fall" else "Fälle"} in $where ${if (found.size == 1) "passt" else "passen"} zu „$question“."
            else "${found.size} ${if (found.size == 1) "case" else "cases"} in $where ${if (found.size == 1) "bears" else "bear"} on “$question”."
        val refs = JSONArray()
        val body = StringBuilder("**$lead**\n")
        for ((c, _, matched) in found) {
            val t = c.text(l)
            val sections = t.getJSONArray("sections")
            val lesson = (0 until sections.length()).map { sections.getJSONObject(it) }.firstOrNull { it.optString("id") == "lesson" }?.getString("body")
            body.append("\n- **[${t.getString("title")}](https://${HOSTS[c.archive]}/w/${c.id}/)** (${c.era}, ${card(c, l).optString("org")}): ${t.getString("summary")}")
            lesson?.let { body.append(" *${if (de) "Lehre" else "Lesson"}: $it*") }
            refs.put(card(c, l).put("strong", matched.size * 2 >= tokens.size).put("note", (if (de) "Treffer: " else "Matched: ") + matched.joinToString(", ")))
        }
        return Answer("**$lead**", body.toString(), refs)
    }

    companion object {
        const val PAGE = 3
        val STOP = setOf("the", "and", "why", "did", "does", "what", "how", "was", "were", "for", "with", "that", "this", "about",
            "who", "when", "from", "are", "can", "could", "would", "should", "tell", "explain", "case", "cases", "me",
            "der", "die", "das", "und", "warum", "wie", "was", "ein", "eine", "mit", "von", "ist", "hat", "erzähl", "über")
    }
}
