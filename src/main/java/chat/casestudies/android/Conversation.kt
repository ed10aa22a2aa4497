/*
 * Models a chat conversation and converts it to and from org.json objects, so that from() can read
 * back what json() writes; each nested message goes through Message's own json and from.
 */
package chat.casestudies.android

import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class Conversation(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val messages: List<Message>,
    val updatedAt: Long = System.currentTimeMillis(),
    val archives: List<String> = emptyList(),
    // Optional saved-evidence reference; null means no wall is attached.
    val wallID: String? = null,
    // Optional evidence metadata; null when absent.
    val wallEvidence: JSONObject? = null,
) {
    /**
     * A null wallID or wallEvidence passed to put removes that key, so the output leaves it out
     * instead of storing a JSON null.
     */
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("updatedAt", updatedAt)
        .put("messages", JSONArray(messages.map { it.json() }))
        .put("archives", JSONArray(archives))
        .put("wallID", wallID)
        .put("wallEvidence", wallEvidence)

    companion object {
        @Throws(JSONException::class)
        fun from(j: JSONObject) = Conversation(
            j.optString("id").ifEmpty { UUID.randomUUID().toString() },
            j.getString("title"), j.getJSONArray("messages").objects().map(Message::from),
            j.optLong("updatedAt", System.currentTimeMillis()),
            j.optJSONArray("archives")?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty(),
            j.optString("wallID").takeIf { it.isNotBlank() && it != "null" },
            j.optJSONObject("wallEvidence")
        )
    }
}
