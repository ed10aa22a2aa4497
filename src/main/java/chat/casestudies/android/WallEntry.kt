package chat.casestudies.android

import org.json.JSONObject

/**
 * One entry on the wall, read from its JSON. [card] is built from the entry's
 * `caseId` when its site maps to a known archive brand.
 */
data class WallEntry(
    val id: String,
    val kind: String,
    val title: String,
    val body: String?,
    val card: CaseCard?,      // null when the site or caseId is missing
    val archives: List<String>,
    val raw: JSONObject
) {
    /** The question of a chat entry, falling back to the title. */
    val conversationQuestion: String
        get() = getConversation()?.readerText("question") ?: title

    /** One for the opening question plus one per user turn; null unless this is a
     *  chat entry with a question. */
    val conversationTurns: Int?
        get() {
            // Turns [user, assistant, user] give 1 + 2 = 3.
            val conv = getConversation()?.takeIf { it.readerText("question") != null } ?: return null
            var n = 1
            // No turns array still counts the opening question.
            val turns = conv.optJSONArray("turns") ?: return n
            for (i in 0 until turns.length()) {
                if (turns.optJSONObject(i)?.optString("role") == "user") n++
            }
            return n
        }

    /**
     * Parsed again on each read; an unparsable body yields null.
     */
    private fun getConversation(): JSONObject? =
        if (kind != "chat") null else runCatching { body?.let { JSONObject(it) } }.getOrNull()

    companion object {
        fun from(j: JSONObject): WallEntry {
            // The site may name a brand by its host, by that host with dots turned to dashes
            // ("a.b" matches "a-b"), or by the brand's id.
            val id = j.optString("site").let { site ->
                archiveBrands.find { b -> site == b.host || site == b.host.replace('.', '-') || site == b.id }?.id
            }

            // A JSON null reads back from optString as the text "null", so it counts as absent,
            // like a blank body.
            val body = j.optString("body").takeIf { it != "null" && it.isNotBlank() }

            // A chat entry's body is itself a JSON conversation.
            val conv = if (j.optString("kind") == "chat" && body != null) {
                // A malformed conversation leaves conv null, so the title and archives use their
                // other fallbacks.
                try {
                    JSONObject(body)
                } catch (e: Exception) {
                    null
                }
            } else null

            val wallCard = j.optJSONObject("card")

            // The card's title ends the chain even when empty, since optString gives "" rather
            // than null; the question is used only when there is no card.
            val title = j.optString("title").takeIf { it != "null" && it.isNotBlank() }
                ?: wallCard?.optString("title") ?: conv?.optString("question") ?: ""

            // A card needs both a known brand and a non-blank caseId.
            val location = if (id != null && !j.isNull("caseId") && j.optString("caseId").isNotBlank()) j.getString("caseId") else null

            // The card id joins brand and caseId, as in "b:42".
            val card = if (id != null && location != null) {
                CaseCard(
                    "$id:${j.getString("caseId")}",
                    j.getString("caseId"),
                    id,
                    title,
                    wallCard?.optString("problem") ?: "",
                    wallCard?.optString("meta") ?: "",
                    "",
                    wallCard?.readerText("locale") ?: "en",
                    note = wallCard?.readerText("highlight")
                )
            } else null

            // getString throws when id or kind is missing.
            return WallEntry(
                id = j.getString("id"),
                kind = j.getString("kind"),
                title = title,
                body = body,
                card = card,
                // The conversation's listed archives, else the entry's own brand.
                archives = conv?.optJSONArray("lit")?.strings()
                    ?: id?.let { listOf(it) } ?: emptyList(),
                raw = j
            )
        }
    }
}
