/*
 * Keeps a local library of saved case cards and conversations in step with a server through a
 * queue of ops. enqueue records each local change as an op stamped with the server version it was
 * based on. batch copies up to 50 ops to send, and applyBatch turns the server's sync answer into
 * a reply that reconcile applies. In that step accepted ops leave the queue, versions are rebuilt
 * from the server's records, and the remaining ops are rebased and laid over those records to give
 * the cards and conversations to show. json and from write and read the whole state under the same
 * field names.
 */
package chat.casestudies.android

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * versions maps "kind|key" to the server version last seen for that item. pending holds ops not
 * yet confirmed, in order, and enqueue keeps one op per kind and key.
 */
class LibrarySync(
    var versions: JSONObject = JSONObject(),
    var pending: List<JSONObject> = emptyList(),
    // The server's state after the last sync, with pending ops laid over it: card key to card
    // JSON and conversation id to conversation JSON, in display order.
    val saved: Map<String, JSONObject> = emptyMap(),
    val conversations: Map<String, JSONObject> = emptyMap(),
    // Deleted card keys and conversation ids with the server version of each deletion.
    val tombstones: JSONObject = JSONObject(),
    val conversationTombstones: JSONObject = JSONObject(),
) {
    /**
     * The same "kind|key" form keys versions, so an op's identity finds its base version there.
     */
    private fun identity(j: JSONObject): String = "${j.getString("kind")}|${j.getString("key")}"

    fun enqueue(kind: String, key: String, value: JSONObject?, deleted: Boolean = false) {
        val record = JSONObject()
            .put("opId", UUID.randomUUID().toString())
            .put("kind", kind)
            .put("key", key)
            .put("baseVersion", versions.optInt("$kind|$key"))
            .put("deleted", deleted)
        if (value != null) record.put(if (kind == "saved") "card" else "conversation", value)
        // A newer change to the same item replaces the queued one and moves to the end. E.g.
        // saving then deleting card k leaves a single deleted op for saved|k.
        pending = pending.filter { identity(it) != identity(record) } + record
    }

    fun json(): JSONObject = JSONObject().put("versions", versions).put("pending", JSONArray(pending))
        .put("saved", JSONArray(saved.values)).put("conversations", JSONArray(conversations.values))
        .put("tombstones", tombstones).put("conversationTombstones", conversationTombstones)

    /**
     * Copies are made by reparsing, so the sent ops stay as they were while pending is rewritten.
     */
    fun batch(): List<JSONObject> = pending.take(50).map { JSONObject(it.toString()) }

    fun reconcile(reply: JSONObject, sent: List<JSONObject>): Pair<List<CaseCard>, List<Conversation>> {
        val accepted = reply.optJSONArray("accepted") ?: JSONArray()
        val acceptedIds = (0 until accepted.length()).map { accepted.getString(it) }.toSet()
        // Ops are matched by opId, so an op enqueued for the same item after sending has a new id
        // and stays queued.
        pending = pending.filter { !acceptedIds.contains(it.getString("opId")) }
        val serverRecords = objects(reply.getJSONArray("records"))
        // versions is replaced, not merged, so an item absent from the records gets base version 0
        // through optInt.
        versions = JSONObject()
        for (record in serverRecords) versions.put(identity(record), record.getInt("version"))
        val conflicts = reply.optJSONArray("conflicts")?.let(::objects) ?: emptyList()
        pending = pending.map { record ->
            val op = JSONObject(record.toString())
            // If a sent op for the same item was accepted, this op was enqueued after the send and
            // has to be rebased.
            val sentRecord = sent.firstOrNull { identity(it) == identity(op) && acceptedIds.contains(it.getString("opId")) }
            if (sentRecord != null) {
                val conflict = conflicts.firstOrNull { it.getString("originalKey") == sentRecord.getString("key") }
                if (conflict != null && op.getString("kind") == "conversation") {
                    val preserved = conflict.getString("preservedKey")
                    // The conflict is found by the sent key, and the queued conversation op moves
                    // to the preserved key so it lands on the kept copy.
                    op.put("key", preserved)
                    op.optJSONObject("conversation")?.put("id", preserved)
                }
                // The version is read after any rekey, so it belongs to the new key.
                op.put("baseVersion", versions.optInt(identity(op)))
            }
            op
        }
        val cards = linkedMapOf<String, CaseCard>()
        val conversations = linkedMapOf<String, Conversation>()
        for (record in serverRecords) applyRecord(cards, conversations, record)
        // Queued ops are applied after the server records, so a queued delete removes the item and
        // a queued edit replaces it.
        for (record in pending) applyRecord(cards, conversations, record)
        return cards.values.sortedBy { it.title } to conversations.values.sortedByDescending { it.updatedAt }
    }

    /**
     * Applies the answer to a sent batch, whose every op the server has taken. The sync object's
     * saved cards, conversations and tombstones become records, each at its version under
     * "kind|key", and reconcile does the rest. This state is left as it was.
     */
    fun applyBatch(batch: List<JSONObject>, sync: JSONObject): LibrarySync {
        val serverVersions = sync.optJSONObject("versions") ?: JSONObject()
        val records = JSONArray()
        fun record(kind: String, key: String, version: Int, value: JSONObject?) = records.put(JSONObject().put("kind", kind).put("key", key).put("version", version).put("deleted", value == null).apply { if (value != null) put(if (kind == "saved") "card" else "conversation", value) })
        sync.optJSONObject("saved")?.let { j -> j.keys().forEach { record("saved", it, serverVersions.optInt("saved|$it"), j.getJSONObject(it)) } }
        sync.optJSONObject("conversations")?.let { j -> j.keys().forEach { record("conversation", it, serverVersions.optInt("conversation|$it"), j.getJSONObject(it)) } }
        val tombstones = sync.optJSONObject("tombstones") ?: JSONObject()
        val conversationTombstones = sync.optJSONObject("conversationTombstones") ?: JSONObject()
        // Tombstones are added after the saved and conversation records. A key present in both
        // therefore ends deleted when reconcile applies them in order, and its version comes from
        // the tombstone.
        tombstones.keys().forEach { record("saved", it, tombstones.getInt(it), null) }
        conversationTombstones.keys().forEach { record("conversation", it, conversationTombstones.getInt(it), null) }
        val reply = JSONObject().put("accepted", JSONArray(batch.map { it.getString("opId") })).put("records", records).put("conflicts", sync.optJSONArray("conflicts") ?: JSONArray())
        // reconcile reassigns versions and pending rather than changing the objects they hold, so
        // running it on a fresh instance leaves this one untouched.
        val next = LibrarySync(versions, pending)
        val (cards, chats) = next.reconcile(reply, batch)
        // The maps are built from the sorted lists, so saved follows title order and conversations
        // run newest first.
        return LibrarySync(next.versions, next.pending, cards.associate { it.key to it.json() }, chats.associate { it.id to it.json() }, tombstones, conversationTombstones)
    }

    /**
     * Any kind other than "saved" is read as a conversation.
     */
    private fun applyRecord(cards: LinkedHashMap<String, CaseCard>, conversations: LinkedHashMap<String, Conversation>, record: JSONObject) {
        val key = record.getString("key")
        if (record.getString("kind") == "saved") {
            if (record.getBoolean("deleted")) cards.remove(key) else cards[key] = CaseCard.from(record.getJSONObject("card"))
        } else {
            if (record.getBoolean("deleted")) conversations.remove(key) else conversations[key] = Conversation.from(record.getJSONObject("conversation"))
        }
    }

    companion object {
        /**
         * Reads what json writes: saved entries are keyed by "key", conversations by "id", and any
         * missing field starts empty.
         */
        fun from(j: JSONObject): LibrarySync = LibrarySync(
            versions = j.optJSONObject("versions") ?: JSONObject(),
            pending = j.optJSONArray("pending")?.let(::objects) ?: emptyList(),
            saved = j.optJSONArray("saved")?.let(::objects)?.associateBy { it.getString("key") } ?: emptyMap(),
            conversations = j.optJSONArray("conversations")?.let(::objects)?.associateBy { it.getString("id") } ?: emptyMap(),
            tombstones = j.optJSONObject("tombstones") ?: JSONObject(),
            conversationTombstones = j.optJSONObject("conversationTombstones") ?: JSONObject(),
        )
    }
}
