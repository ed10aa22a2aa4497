/*
 * json writes one source to a JSONObject and from reads it back; metadata builds a display line
 * from the optional publisher and date.
 */
package chat.casestudies.android

import org.json.JSONObject

// Wire-format record of one case-study source.
data class CaseSource(
    val title: String,
    val url: String,
    val publisher: String? = null,
    val date: String? = null,
) {
    /**
     * Null publisher or date leaves its key out.
     */
    fun json(): JSONObject = JSONObject()
        .put("title", title)
        .put("url", url)
        .put("publisher", publisher)
        .put("date", date)

    // Publisher and date joined, skipping missing or blank values.
    val metadata: String
        get() = listOfNotNull(publisher, date)
            .filter(String::isNotBlank)
            .joinToString(" · ")

    companion object {
        // Missing title or url throws JSONException; blank publisher or date becomes null.
        fun from(j: JSONObject): CaseSource = CaseSource(
            title = j.getString("title"),
            url = j.getString("url"),
            publisher = j.readerText("publisher"),
            date = j.readerText("date"),
        )
    }
}
