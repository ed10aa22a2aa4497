/*
 * A chat message that round-trips through org.json: json() writes every field, and from() rebuilds
 * it, filling any gaps with defaults.
 */
package chat.casestudies.android

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

data class Message(
    val role: String,
    val content: String,
    val references: List<CaseCard> = emptyList(),
    val id: String = UUID.randomUUID().toString(),
    // The mode the reply was generated under; only "chat" and
    // "evidence-preview" are kept when parsing.
    val mode: String? = null,
) {
    /**
     * A null mode leaves the key out, since JSONObject.put with a null value removes the key.
     */
    fun json(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("role", role)
            .put("content", content)
            .put("references", JSONArray(references.map { it.json() }))
            .put("mode", mode)

    companion object {
        // getString throws if role or content is missing. A missing id gets a fresh UUID, and any
        // other mode becomes null.
        fun from(j: JSONObject): Message = Message(
            role = j.getString("role"),
            content = j.getString("content"),
            references = j.optJSONArray("references")
                ?.objects()?.map { CaseCard.from(it) } ?: emptyList(),
            id = j.optString("id").ifEmpty { UUID.randomUUID().toString() },
            mode = j.optString("mode").takeIf { it in listOf("chat", "evidence-preview") },
        )
    }
}
