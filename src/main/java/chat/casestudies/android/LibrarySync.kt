package chat.casestudies.android

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class LibrarySync(
    var versions: JSONObject = JSONObject(),
    var pending: List<JSONObject> = emptyList(),
) {
    private fun identity(j: JSONObject): String = "${j.getString("kind")}|${j.getString("key")}"

    fun enqueue(kind: String, key: String, value: JSONObject?, deleted: Boolean = false) {
        val record = JSONObject()
            .put("opId", UUID.randomUUID().toString())
            .put("kind", kind)
            .put("key", key)
            .put("baseVersion", versions.optInt("$kind|$key"))
            .put("deleted", deleted)
        if (value != null) record.put(if (kind == "saved") "card" else "conversation", value)
        // Only the newest edit per kind and key stays queued, and it moves to the end, so batches
        // keep edit order.
        pending = pending.filter { identity(it) != identity(record) } + record
    }

    fun json(): JSONObject = JSONObject().put("versions", versions).put("pending", JSONArray(pending))

    /**
     * Copies the first 50 records, so later changes to pending cannot alter what was sent.
     */
    fun batch(): List<JSONObject> = pending.take(50).map { JSONObject(it.toString()) }

    fun reconcile(reply: JSONObject, sent: List<JSONObject>): Pair<List<CaseCard>, List<Conversation>> {
        val accepted = reply.optJSONArray("accepted") ?: JSONArray()
        val acceptedIds = (0 until accepted.length()).map { accepted.getString(it) }.toSet()
        pending = pending.filter { !acceptedIds.contains(it.getString("opId")) }
        val serverRecords = objects(reply.getJSONArray("records"))
        // Versions are rebuilt from the reply alone, so an item missing from it gets baseVersion 0
        // on its next edit.
        versions = JSONObject()
        for (record in serverRecords) versions.put(identity(record), record.getInt("version"))
        val conflicts = reply.optJSONArray("conflicts")?.let(::objects) ?: emptyList()
        // A pending op that shares an identity with an accepted sent op was edited while in
        // flight, so it is rebased on the new server version.
        pending = pending.map { record ->
            val op = JSONObject(record.toString())
            val sentRecord = sent.firstOrNull { identity(it) == identity(op) && acceptedIds.contains(it.getString("opId")) }
            if (sentRecord != null) {
                val conflict = conflicts.firstOrNull { it.getString("originalKey") == sentRecord.getString("key") }
                // The server kept the conflicting conversation under another key, so the local
                // edit follows it there.
                if (conflict != null && op.getString("kind") == "conversation") {
                    val preserved = conflict.getString("preservedKey")
                    op.put("key", preserved)
                    op.optJSONObject("conversation")?.put("id", preserved)
                }
                op.put("baseVersion", versions.optInt(identity(op)))
            }
            op
        }
        val cards = linkedMapOf<String, CaseCard>()
        val conversations = linkedMapOf<String, Conversation>()
        // Server state goes first and pending ops go on top, so unsent local edits and deletions
        // win.
        for (record in serverRecords) applyRecord(cards, conversations, record)
        for (record in pending) applyRecord(cards, conversations, record)
        return cards.values.sortedBy { it.title } to conversations.values.sortedByDescending { it.updatedAt }
    }

    private fun applyRecord(cards: LinkedHashMap<String, CaseCard>, conversations: LinkedHashMap<String, Conversation>, record: JSONObject) {
        val key = record.getString("key")
        if (record.getString("kind") == "saved") {
            if (record.getBoolean("deleted")) cards.remove(key) else cards[key] = CaseCard.from(record.getJSONObject("card"))
        } else {
            if (record.getBoolean("deleted")) conversations.remove(key) else conversations[key] = Conversation.from(record.getJSONObject("conversation"))
        }
    }

    companion object {
        fun from(j: JSONObject): LibrarySync = LibrarySync(
            versions = j.optJSONObject("versions") ?: JSONObject(),
            pending = j.optJSONArray("pending")?.let(::objects) ?: emptyList(),
        )
    }
}
