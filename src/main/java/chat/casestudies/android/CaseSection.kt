/*
 * json writes one section to a JSONObject; from reads it back, turning blank id or kind into null.
 */
package chat.casestudies.android

import org.json.JSONObject

// Wire-format record of one case-study section.
data class CaseSection(
    val title: String,
    val body: String,
    val id: String? = null,
    val kind: String? = null,
) {
    /**
     * Null id or kind leaves its key out.
     */
    fun json(): JSONObject = JSONObject()
        .put("title", title)
        .put("body", body)
        .put("id", id)
        .put("kind", kind)

    companion object {
        // Missing title or body throws JSONException.
        fun from(j: JSONObject): CaseSection = CaseSection(
            title = j.getString("title"),
            body = j.getString("body"),
            id = j.readerText("id"),
            kind = j.readerText("kind"),
        )
    }
}
