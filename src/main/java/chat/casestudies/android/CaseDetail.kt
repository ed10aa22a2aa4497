/*
 * Holds one case study's full content and derives the reader-facing views that drop repeated or
 * empty text. Details are built either from an API response or from a cached copy, and both go
 * through one shared parser. The json() method writes the cache shape: the card nested under
 * "card" and the link under "url", which is what fromCache reads back.
 */
package chat.casestudies.android

import org.json.JSONArray
import org.json.JSONObject

data class CaseDetail(
    val card: CaseCard,
    val sections: List<CaseSection>,
    val sources: List<CaseSource>,
    val url: String,
    val related: List<CaseCard> = emptyList(),
    val relevance: String = "",
    val noLaugh: Boolean = false,
    val companies: List<String> = emptyList(),
    val tradeOut: String? = null,
    val lesson: String? = null,
    val hero: CaseResource? = null,
    val links: List<CaseResource> = emptyList(),
    val stage: String? = null,
    val provenance: String? = null,
    val grade: String? = null,
    val asOf: String? = null,
    val wedge: String? = null,
    val contentRevision: String? = null,
    val readerLayout: ReaderLayout? = null,
) {
    /**
     * Null when the text is blank or, once trimmed, equals the card summary, so the summary is not
     * shown twice.
     */
    val readingTrade: String? get() = tradeOut?.takeIf { it.isNotBlank() && it.trim() != card.summary.trim() }

    val contentLanguage: String get() = normalizedContentLocale(card.locale)

    val sourceCaseUrl: String?
        get() {
            // A link is produced only for non-English content that has a revision hash. For
            // example, locale "en" returns null here even if every other field is valid.
            if (contentLanguage == "en" || contentRevision == null) return null
            // The revision must be exactly 64 lowercase hex characters, and the id must be 1 to
            // 200 of a-z, 0-9 or hyphen; anything else gives null instead of a malformed URL.
            if (!contentRevision.matches(Regex("[a-f0-9]{64}"))) return null
            if (!card.id.matches(Regex("[a-z0-9-]{1,200}"))) return null
            // An archive missing from this map also yields null.
            val host = mapOf(
                "mistake" to "archive-one.example",
                "genius" to "archive-two.example",
                "change" to "archive-three.example",
                "creatives" to "archive-four.example",
                "startups" to "archive-five.example",
            )[card.archive] ?: return null
            return "https://$host/w/${card.id}/"
        }

    val readingSections: List<CaseSection>
        get() {
            // Sections whose trimmed body equals the reading trade or the non-blank relevance text
            // are dropped, because that text is already shown elsewhere.
            val repeated = listOfNotNull(readingTrade, relevance.ifBlank { null }).map { it.trim() }
            return sections.filter { it.body.trim() !in repeated }
        }

    /**
     * A non-blank explicit lesson wins. Otherwise this takes the first section with id "lesson" or
     * one of the listed titles that has a non-blank body, else null.
     */
    val readingLesson: String?
        get() = lesson?.ifBlank { null } ?: sections.firstOrNull {
            (it.id == "lesson" || it.title in listOf("The lesson", "What can be applied", "What you can take")) && it.body.isNotBlank()
        }?.body

    /**
     * A link pointing at the hero's URL is hidden unless it carries a non-blank `at` value.
     */
    val supportingLinks: List<CaseResource>
        get() = links.filterNot { it.url == hero?.url && it.at.isNullOrBlank() }

    /**
     * With org.json, putting a null value removes the key, so absent optional fields are simply
     * left out.
     */
    fun json(): JSONObject = JSONObject()
        .put("card", card.json())
        .put("sections", JSONArray(sections.map { it.json() }))
        .put("sources", JSONArray(sources.map { it.json() }))
        .put("url", url)
        .put("related", JSONArray(related.map { it.json() }))
        .put("relevance", relevance)
        .put("noLaugh", noLaugh)
        .put("companies", JSONArray(companies))
        .put("tradeOut", tradeOut)
        .put("lesson", lesson)
        .put("hero", hero?.json())
        .put("links", JSONArray(links.map { it.json() }))
        .put("stage", stage)
        .put("provenance", provenance)
        .put("grade", grade)
        .put("asOf", asOf)
        .put("wedge", wedge)
        .put("contentRevision", contentRevision)
        .put("readerLayout", readerLayout?.json())

    companion object {
        // API responses keep card fields at the top level and the link under "canonicalUrl".
        fun fromApi(j: JSONObject): CaseDetail =
            parse(j, CaseCard.from(j), j.getString("canonicalUrl"))

        fun fromCache(j: JSONObject): CaseDetail =
            parse(j, CaseCard.from(j.getJSONObject("card")), j.getString("url"))

        // getJSONArray throws JSONException when "sections" or "sources" is missing, whereas the
        // remaining arrays fall back to empty lists.
        private fun parse(j: JSONObject, card: CaseCard, url: String): CaseDetail {
            val sections = j.getJSONArray("sections").objects().map { CaseSection.from(it) }
            val sources = j.getJSONArray("sources").objects().map { CaseSource.from(it) }
            val related = j.optJSONArray("related")?.objects()?.map { CaseCard.from(it) } ?: emptyList()
            // The layout is built from the already parsed sections rather than reading them from
            // JSON again.
            return CaseDetail(
                card = card,
                sections = sections,
                sources = sources,
                url = url,
                related = related,
                relevance = j.readerText("relevance").orEmpty(),
                noLaugh = j.optBoolean("noLaugh"),
                companies = j.optJSONArray("companies")?.strings() ?: emptyList(),
                tradeOut = j.readerText("tradeOut"),
                lesson = j.readerText("lesson"),
                hero = j.optJSONObject("hero")?.let { CaseResource.from(it) },
                links = j.optJSONArray("links")?.objects()?.map { CaseResource.from(it) } ?: emptyList(),
                stage = j.readerText("stage"),
                provenance = j.readerText("provenance"),
                grade = j.readerText("grade"),
                asOf = j.readerText("asOf"),
                wedge = j.readerText("wedge"),
                contentRevision = j.readerText("contentRevision"),
                readerLayout = ReaderLayout.optional(j, sections),
            )
        }
    }
}
