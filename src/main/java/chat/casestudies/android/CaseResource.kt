/*
 * json writes one resource to a JSONObject and from reads it back, mapping blank optional text to
 * null.
 */
package chat.casestudies.android

import org.json.JSONObject

// Wire-format record of one case-study resource.
data class CaseResource(
    val url: String,
    val label: String? = null,
    val kind: String? = null,
    val at: String? = null,
) {
    /**
     * Null fields leave their key out.
     */
    fun json(): JSONObject = JSONObject()
        .put("url", url)
        .put("label", label)
        .put("kind", kind)
        .put("at", at)

    companion object {
        // Throws JSONException when url is missing.
        fun from(j: JSONObject): CaseResource = CaseResource(
            url = j.getString("url"),
            label = j.readerText("label"),
            kind = j.readerText("kind"),
            at = j.readerText("at"),
        )
    }
}
