/*
 * Holds one case card and converts it to and from a JSONObject. json() writes every field under
 * its own name, with companies as an array, and from() reads that shape back, requiring key, id,
 * archive and title and defaulting the rest. On read, blank or "null" strings count as missing,
 * and org falls back to the first non-blank company, so a round trip can fill an org that was
 * null.
 */
package chat.casestudies.android

import org.json.JSONArray
import org.json.JSONObject

data class CaseCard(
    val key: String,
    val id: String,
    val archive: String,
    val title: String,
    val summary: String,
    val era: String,
    val category: String,
    val locale: String = "en",
    val accessKey: String? = null,
    val strong: Boolean = true,
    val note: String? = null,
    val org: String? = null,
    val companies: List<String> = emptyList(),
    val tradeOut: String = "",
    val trigger: String? = null,
    val no: Int? = null,
) {
    /**
     * Nullable fields pass their null straight to put, which in org.json removes the key rather
     * than storing a null.
     */
    fun json(): JSONObject = JSONObject()
        .put("key", key)
        .put("id", id)
        .put("archive", archive)
        .put("title", title)
        .put("summary", summary)
        .put("era", era)
        .put("category", category)
        .put("locale", locale)
        .put("accessKey", accessKey)
        .put("strong", strong)
        .put("note", note)
        .put("org", org)
        .put("companies", JSONArray(companies))
        .put("tradeOut", tradeOut)
        .put("trigger", trigger)
        .put("no", no)

    companion object {
        // getString throws a JSONException when key, id, archive or title is absent, so only those
        // four are required; strong defaults to true and locale to "en", matching the constructor
        // defaults. For no, 3 or 3.0 become 3, while 0, 2.5 or a string become null.
        fun from(j: JSONObject): CaseCard = CaseCard(
            key = j.getString("key"),
            id = j.getString("id"),
            archive = j.getString("archive"),
            title = j.getString("title"),
            summary = j.optStringOrNull("summary").orEmpty(),
            era = j.optStringOrNull("era").orEmpty(),
            category = j.optStringOrNull("category").orEmpty(),
            locale = j.optStringOrNull("locale") ?: "en",
            accessKey = j.optStringOrNull("accessKey"),
            strong = j.optBoolean("strong", true),
            note = j.optStringOrNull("note"),
            // Falls back to the first listed company when no org is given.
            org = j.optStringOrNull("org") ?: j.optJSONArray("companies")?.let { array ->
                (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() && it != "null" }.firstOrNull()
            },
            companies = j.optJSONArray("companies")?.let { array ->
                (0 until array.length()).map { array.optString(it) }.filter { it.isNotBlank() && it != "null" }
            }.orEmpty(),
            tradeOut = j.optStringOrNull("tradeOut").orEmpty(),
            trigger = j.optStringOrNull("trigger"),
            no = j.opt("no").safeInt(),
        )

        // Blank values and the literal "null" count as missing.
        private fun JSONObject.optStringOrNull(name: String): String? =
            optString(name).takeIf { it.isNotBlank() && it != "null" }

        // Accepts only finite, positive whole numbers that fit in an Int.
        private fun Any?.safeInt(): Int? = (this as? Number)
            ?.toDouble()
            ?.takeIf { it.isFinite() && it > 0.0 && it % 1.0 == 0.0 && it <= Int.MAX_VALUE }
            ?.toInt()
    }
}
