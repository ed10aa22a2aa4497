package chat.casestudies.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * Section order matches the case sections one to one; role() relies on ids being unique.
 */
data class ReaderLayout(val sections: List<Section>) {
    data class Section(val id: String, val role: String)

    companion object {
        const val BASELINE = "ios-1.4.1-48"
        val roleOrder = listOf(
            "trade", "relevance", "business", "brief", "capital", "start",
            "middle", "summary", "execution", "outcome", "why", "effect",
            "aftermath", "lesson", "additional"
        )
        val roles = roleOrder.toSet()

        fun from(j: JSONObject, sections: List<CaseSection>): ReaderLayout {
            // Any mismatch below throws IllegalArgumentException rather than returning a partial
            // layout.
            require(j.getInt("schemaVersion") == 1)
            require(j.getString("baseline") == BASELINE)
            val decoded = j.getJSONArray("sections").objects().map {
                Section(it.getString("id"), it.getString("role"))
            }
            // Sections without an id are matched as "section-<index>", the same fallback the
            // reader uses.
            val ids = sections.mapIndexed { index, section -> section.id ?: "section-$index" }
            require(decoded.size == ids.size)
            val decodedIDs = decoded.map { it.id }
            require(decodedIDs.distinct().size == decoded.size)
            // Ids must match in the same order, not just as a set.
            require(decodedIDs == ids)
            require(decoded.all { it.id.isNotBlank() && it.role in roles })
            return ReaderLayout(decoded)
        }

        /**
         * A missing or JSON-null key gives null; a present non-object value throws.
         */
        fun optional(j: JSONObject, sections: List<CaseSection>) =
            if (j.has("readerLayout") && !j.isNull("readerLayout")) from(requireNotNull(j.optJSONObject("readerLayout")), sections) else null
    }

    fun json() = JSONObject()
        .put("schemaVersion", 1)
        .put("baseline", BASELINE)
        .put("sections", JSONArray(sections.map { JSONObject().put("id", it.id).put("role", it.role) }))

    /**
     * Returns null for an unknown id, and also when more than one section matches.
     */
    fun role(id: String) = sections.singleOrNull { it.id == id }?.role
}
