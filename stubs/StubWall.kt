// Stand-in for the case-study server's per-user storage: the wall (service.example /v1/wall, /v1/wall/case,
// /v1/wall/chat) and the library sync (/v1/account/library/sync) with versions per kind|key. State lives in memory.
package chat.casestudies.stub

import org.json.JSONArray
import org.json.JSONObject

internal class StubWall(private val library: StubLibrary) {
    private val items = ArrayList<JSONObject>()     // newest first
    private var next = 0

    fun json() = JSONObject().put("items", JSONArray(items))

    /** Saves a case once: a second save of the same case answers the entry already there. */
    fun saveCase(body: JSONObject): JSONObject {
        val c = library.find(body.optString("archive"), body.optString("id")) ?: throw StubError(404, "NOT_FOUND", "There is no such case.")
        val site = HOSTS.getValue(c.archive)
        items.firstOrNull { it.getString("kind") == "save" && it.optString("site") == site && it.optString("caseId") == c.id }
            ?.let { return JSONObject().put("item", it).put("created", false) }
        val t = c.text("en")
        val entry = JSONObject().put("id", "w${++next}").put("kind", "save").put("title", t.getString("title")).put("site", site)
            .put("caseId", c.id).put("createdAt", System.currentTimeMillis())
            .put("card", JSONObject().put("title", t.getString("title")).put("problem", t.getString("summary")).put("meta", c.era).put("locale", "en"))
        items.add(0, entry)
        return JSONObject().put("item", entry).put("created", true)
    }

    /** Pins a chat: a known `id` updates that entry, anything else makes a new one. The thread is kept as the body. */
    fun saveChat(body: JSONObject): JSONObject {
        val thread = body.optJSONObject("thread") ?: throw StubError(400, "INVALID_CHAT", "A pinned chat needs its thread.")
        val question = thread.optString("question").trim()
        val turns = thread.optJSONArray("turns") ?: JSONArray()
        val cases = thread.optJSONArray("cases") ?: JSONArray()
        val valid = question.isNotEmpty() &&
            (0 until turns.length()).all { turns.optJSONObject(it)?.let { t -> t.opt("role") is String && t.opt("content") is String } == true } &&
            (0 until cases.length()).all { cases.optJSONObject(it)?.let { c -> listOf("archive", "id", "title").all { k -> c.opt(k) is String } } == true }
        if (!valid) throw StubError(400, "INVALID_CHAT", "The thread needs a question, and each turn a role and content.")
        val id = body.optString("id").ifBlank { thread.optString("id") }
        val entry = items.firstOrNull { it.getString("id") == id && it.getString("kind") == "chat" }?.also { items.remove(it) }
            ?: JSONObject().put("id", "w${++next}").put("kind", "chat").put("createdAt", System.currentTimeMillis())
        entry.put("title", body.optString("title").ifBlank { question }.take(200)).put("body", thread.toString()).put("updatedAt", System.currentTimeMillis())
        val lit = thread.optJSONArray("lit")
        val site = body.optString("site").takeIf { it in HOSTS.values } ?: lit?.takeIf { it.length() == 1 }?.optString(0)?.let { HOSTS[it] }
        if (site != null) entry.put("site", site) else entry.remove("site")
        items.add(0, entry)
        return JSONObject().put("item", entry)
    }

    fun remove(body: JSONObject): JSONObject {
        val id = body.opt("remove") as? String ?: throw StubError(400, "BAD_REQUEST", "Say which entry to remove.")
        return JSONObject().put("removed", items.removeIf { it.getString("id") == id })
    }
}

/** The synced library: saved cards and conversations, each with a version per "kind|key", and tombstones. */
internal class StubSync {
    private val versions = LinkedHashMap<String, Int>()
    private val saved = LinkedHashMap<String, JSONObject>()          // oldest first; answered newest first
    private val conversations = LinkedHashMap<String, JSONObject>()
    private val tombstones = LinkedHashMap<String, Int>()
    private val conversationTombstones = LinkedHashMap<String, Int>()
    private val done = HashSet<String>()                             // op ids already applied

    /**
     * Applies a batch all or nothing, in order. baseVersion 0 means "no precondition" (the app sends 0 after it lost
     * its versions); any other baseVersion must be the current version, else STALE_CHANGE. An op id seen before is
     * not applied again but still counts as accepted.
     */
    fun apply(body: JSONObject): JSONObject {
        val changes = body.opt("changes") as? JSONArray ?: throw StubError(400, "INVALID_CHANGE", "changes must be a list.")
        if (changes.length() > 200 || changes.toString().length > 1_000_000) throw StubError(413, "CONTENT_TOO_LARGE", "Too many changes at once.")
        val next = HashMap(versions)
        val ops = (0 until changes.length()).map { i ->
            val op = changes.optJSONObject(i) ?: invalid("Change ${i + 1} is not an object.")
            val opId = op.opt("opId") as? String ?: invalid("Change ${i + 1} has no opId.")
            val kind = op.optString("kind")
            val key = op.opt("key") as? String ?: ""
            val base = (op.opt("baseVersion") as? Number)?.toDouble()?.takeIf { it >= 0 && it % 1.0 == 0.0 }?.toInt() ?: invalid("Change ${i + 1} has no valid baseVersion.")
            val deleted = op.opt("deleted") as? Boolean ?: invalid("Change ${i + 1} does not say whether it deletes.")
            if (kind !in setOf("saved", "conversation") || key.isBlank()) invalid("Change ${i + 1} has an unknown kind or no key.")
            if (op.toString().length > 200_000) throw StubError(413, "CONTENT_TOO_LARGE", "\"$key\" is too large to sync.")
            if (opId in done) return@map null
            if (kind == "saved") {
                if (!key.contains(':')) throw StubError(400, "LEGACY_UNQUALIFIED", "\"$key\" does not name its archive.")
                val (archive, id) = key.split(':', limit = 2)
                val card = op.optJSONObject("card")
                if (archive !in HOSTS || !id.matches(Regex("[a-z0-9-]{1,200}")) || !deleted &&
                    (card == null || card.opt("key") != key || card.opt("id") != id || card.opt("archive") != archive || (card.opt("title") as? String).isNullOrBlank()))
                    invalid("The saved case \"$key\" is not valid.")
            } else if (!deleted) {
                val c = op.optJSONObject("conversation")
                val messages = c?.opt("messages") as? JSONArray
                if (c == null || c.opt("title") !is String || messages == null || c.has("id") && c.opt("id") != key ||
                    (0 until messages.length()).any { m -> messages.optJSONObject(m)?.let { it.opt("role") is String && it.opt("content") is String } != true })
                    invalid("The conversation \"$key\" is not valid.")
            }
            val identity = "$kind|$key"
            val current = next[identity] ?: 0
            if (base != 0 && base != current) throw StubError(409, "STALE_CHANGE", "\"$key\" was changed elsewhere (version $current, not $base).")
            next[identity] = current + 1
            op
        }
        ops.filterNotNull().forEach { op ->
            val kind = op.getString("kind")
            val key = op.getString("key")
            val version = next.getValue("$kind|$key")
            versions["$kind|$key"] = version
            val (items, graves) = if (kind == "saved") saved to tombstones else conversations to conversationTombstones
            items.remove(key)
            if (op.getBoolean("deleted")) graves[key] = version
            else { graves.remove(key); items[key] = if (kind == "saved") op.getJSONObject("card") else op.getJSONObject("conversation").put("id", key) }
            done += op.getString("opId")
        }
        return JSONObject().put("sync", state().put("accepted", JSONArray((0 until changes.length()).map { changes.getJSONObject(it).getString("opId") })))
    }

    private fun invalid(message: String): Nothing = throw StubError(400, "INVALID_CHANGE", message)

    /** The whole server state, read by the app's LibrarySync.applyBatch; saved newest first, conversations by updatedAt. */
    fun state(): JSONObject {
        val savedOut = JSONObject()
        saved.keys.reversed().forEach { savedOut.put(it, saved[it]) }
        val conversationsOut = JSONObject()
        conversations.values.sortedByDescending { it.optLong("updatedAt") }.forEach { conversationsOut.put(it.getString("id"), it) }
        return JSONObject().put("versions", JSONObject(versions as Map<*, *>)).put("saved", savedOut).put("conversations", conversationsOut)
            .put("tombstones", JSONObject(tombstones as Map<*, *>)).put("conversationTombstones", JSONObject(conversationTombstones as Map<*, *>))
            .put("conflicts", JSONArray())
    }
}
