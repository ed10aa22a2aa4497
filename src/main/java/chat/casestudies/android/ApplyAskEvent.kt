/*
 * Applies one streamed chat event to the model, ignoring it unless the generation, chat run and
 * scope still match those captured when the request began.
 */
package chat.casestudies.android

import org.json.JSONObject

internal fun applyAskEvent(marker: Int, model: AppModel, run: Int, userScope: String, e: JSONObject) {
    // Ignore events that belong to a superseded run or another user scope
    if (marker != model.generation || run != model.chatRun || model.scope != userScope) return
    // last() throws on an empty list, so messages must hold at least one entry; delta and
    // references events replace that entry rather than append one.
    val last = model.messages.last()
    when (e.optString("type")) {
        "progress" -> model.chatProgress = listOfNotNull(
            e.optString("archive").takeIf { it.isNotBlank() }?.let { brand(it).host },
            e.optString("summary").takeIf { it.isNotBlank() } ?: ui(model.locale, "askThinking"),
        ).joinToString(" \u00b7 ")
        "delta" -> model.messages = model.messages.dropLast(1) + last.copy(content = last.content + e.optString("text"))
        "references" -> {
            val cases = e.getJSONArray("items").objects().map(CaseCard::from)
            model.messages = model.messages.dropLast(1) + last.copy(references = cases, mode = e.optString("mode"))
        }
    }
}
