/*
 * Validates a JSON role layout against a case's sections, or, for legacy cases without one, infers
 * each section's role. It then builds reader chapters sorted by a fixed role list and picks their
 * headings. ReaderLayout.from requires the schema, the baseline and the exact ordered section ids
 * to match. nativeReaderChapters uses those roles when a layout exists; otherwise it guesses roles
 * from ids and lead texts and appends leads that no section carries. The last two functions
 * localize built-in headings and report legacy sections that inference cannot place.
 */
package chat.casestudies.android

import org.json.JSONArray
import org.json.JSONObject

data class ReaderLayout(val sections: List<Section>) {
    data class Section(val id: String, val role: String)

    companion object {
        const val BASELINE = "ios-1.4.1-48"
        /**
         * A chapter's index here is its sort position; a role missing from the list gets indexOf
         * -1 and sorts first.
         */
        val roleOrder = listOf(
            "trade", "relevance", "business", "brief", "capital", "start",
            "middle", "summary", "execution", "outcome", "why", "effect",
            "aftermath", "lesson", "additional"
        )
        val roles = roleOrder.toSet()

        /**
         * Every failed require throws IllegalArgumentException. Sections without an id are
         * expected as "section-<index>", so a null id at position 2 must appear as "section-2", in
         * the same order, unique, non-blank and with a known role.
         */
        fun from(j: JSONObject, sections: List<CaseSection>): ReaderLayout {
            require(j.getInt("schemaVersion") == 1)
            require(j.getString("baseline") == BASELINE)
            val decoded = j.getJSONArray("sections").objects().map {
                Section(it.getString("id"), it.getString("role"))
            }
            val ids = sections.mapIndexed { index, section -> section.id ?: "section-$index" }
            require(decoded.size == ids.size)
            val decodedIDs = decoded.map { it.id }
            require(decodedIDs.distinct().size == decoded.size)
            require(decodedIDs == ids)
            require(decoded.all { it.id.isNotBlank() && it.role in roles })
            return ReaderLayout(decoded)
        }

        /**
         * A missing or JSON-null key yields null; a non-object value makes optJSONObject return
         * null, which requireNotNull rejects.
         */
        fun optional(j: JSONObject, sections: List<CaseSection>) =
            if (j.has("readerLayout") && !j.isNull("readerLayout")) from(requireNotNull(j.optJSONObject("readerLayout")), sections) else null
    }

    fun json() = JSONObject()
        .put("schemaVersion", 1)
        .put("baseline", BASELINE)
        .put("sections", JSONArray(sections.map { JSONObject().put("id", it.id).put("role", it.role) }))

    /**
     * singleOrNull also gives null for duplicated ids, which from rules out.
     */
    fun role(id: String) = sections.singleOrNull { it.id == id }?.role
}

// Fallback when a legacy payload cannot prove a section role.
fun nativeReaderChapters(
    d: CaseDetail,
    tradeTitle: String,
    relevanceTitle: String,
    lessonTitle: String
): List<NativeReaderChapter> {
    // A literal "null" string counts as missing, like blank text.
    fun clean(s: String?) = s?.takeIf { it.isNotBlank() && it != "null" }

    // Insertion order decides which leads are appended first.
    val leads = if (d.readerLayout != null) emptyMap() else linkedMapOf(
        "trade" to clean(d.tradeOut),
        "relevance" to clean(d.relevance),
        "lesson" to clean(d.lesson)
    )
    val chapters = d.sections.mapIndexed { index, section ->
        val id = section.id ?: "section-$index"
        // A layout role wins; otherwise a role-named id is used as is, and the listed synonyms
        // count as trade.
        val raw = d.readerLayout?.role(id) ?: section.id?.let {
            if (it in ReaderLayout.roles) it else when (it) {
                "cost", "insight", "gain", "idea", "bet" -> "trade"
                else -> null
            }
        }
        // A body equal (trimmed) to exactly one lead takes that lead's role; two leads with the
        // same text match none, falling through to the reading-lesson check.
        val role = raw ?: leads.entries.singleOrNull { it.value?.trim() == section.body.trim() }?.key
            ?: if (d.readingLesson?.trim() == section.body.trim()) "lesson" else "additional"
        val heading = if (d.readerLayout != null) section.title else when (role) {
            "trade" -> tradeTitle
            "relevance" -> relevanceTitle
            "lesson" -> lessonTitle
            else -> section.title
        }
        // Index plus id keeps chapter keys distinct even when ids repeat; the flag is true only
        // for a 64-character lowercase hex revision.
        NativeReaderChapter("section-$index-$id", heading, section.body, section.kind,
            role in setOf("trade", "lesson"), role,
            d.contentRevision?.matches(Regex("[a-f0-9]{64}")) == true)
    }.toMutableList()
    // Example: a section with id "additional" and body "X" keeps role additional even if the
    // relevance lead is "X"; that chapter is removed and "lead-relevance" added, so "X" appears
    // once.
    leads.forEach { (role, body) ->
        if (body == null || chapters.any { it.role == role && it.body.trim() == body.trim() }) return@forEach
        chapters.indexOfFirst { it.body.trim() == body.trim() && it.role == "additional" }.takeIf { it >= 0 }?.let(chapters::removeAt)
        chapters += NativeReaderChapter(
            if (role == "lesson") "tail-lesson" else "lead-$role",
            when (role) { "trade" -> tradeTitle; "relevance" -> relevanceTitle; else -> lessonTitle },
            body, emphasis = role != "relevance", role = role
        )
    }
    // Sorts by role order rather than by section order.
    return chapters.sortedBy { ReaderLayout.roleOrder.indexOf(it.role) }
}

/**
 * Unknown roles give null, which makes legacyReaderHeading keep the chapter title.
 */
fun legacySectionEnglish(role: String, archive: String) = when (role) {
    "trade" -> when (archive) { "creatives" -> "The idea"; "startups" -> "The bet"; "mistake" -> "What it cost"; else -> "What it achieved" }
    "effect" -> "What it did"
    "relevance" -> "Relevance today"
    "summary" -> when (archive) { "change" -> "What was changed"; "genius" -> "The solution"; "creatives", "startups" -> "Background"; else -> "What happened" }
    "business" -> "What the business is"
    "brief" -> "What it had to solve"
    "capital" -> "Starting capital"
    "start" -> "How it started"
    "execution" -> "How it works"
    "middle" -> "What happened"
    "outcome" -> "How it ended up"
    "why" -> when (archive) { "creatives" -> "Why it lands"; "mistake" -> "Why it happened"; "startups" -> "What has to be true"; else -> "Why it worked" }
    "aftermath" -> "Aftermath"
    "lesson" -> when {
        archive == "mistake" -> "The lesson"
        archive == "creatives" -> "What you can take"
        else -> "What can be applied"
    }
    else -> null
}

// Built-in English titles are translated through the reader.section catalogue;
// authored and changed titles are kept as they are.
fun legacyReaderHeading(chapter: NativeReaderChapter, archive: String, locale: String): String {
    if (chapter.authoredHeading) return chapter.title
    val english = legacySectionEnglish(chapter.role, archive) ?: return chapter.title
    // A title differing from the built-in text was changed, so it is kept.
    if (chapter.title != english) return chapter.title
    // ui returning the key itself means no translation exists, so the English text is used.
    return ui(locale, "reader.section.$english").takeIf { it != "reader.section.$english" } ?: english
}

// Ids of legacy sections that map to no role and match no lead text.
fun unmappedLegacyReaderSectionIDs(d: CaseDetail): List<String> {
    // A layout assigns every section a role, so nothing is unmapped.
    if (d.readerLayout != null) return emptyList()
    val mapped = ReaderLayout.roles + setOf("cost", "insight", "gain", "idea", "bet")
    val leads = listOfNotNull(d.tradeOut, d.relevance, d.lesson, d.readingLesson)
        .map { it.trim() }.filter(String::isNotEmpty).toSet()
    return d.sections.mapIndexedNotNull { index, section ->
        val symbolic = section.id in mapped
        // A null id is never in mapped, so such a section is reported as "section-<index>" unless
        // its body matches a lead.
        if (!symbolic && section.body.trim() !in leads) section.id ?: "section-$index" else null
    }
}
