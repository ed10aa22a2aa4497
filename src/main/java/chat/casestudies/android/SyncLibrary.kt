/*
 * Posts the library payload, then, if the generation and scope are unchanged, merges the response
 * through syncState, updates saved items, conversations and the current id, persists, and reports
 * status. The syncing flag is cleared in finally only for the still-current generation and scope.
 */
package chat.casestudies.android

import java.util.concurrent.CancellationException

import org.json.JSONObject

suspend fun syncLibrary(
    repo: Repository,
    payload: JSONObject,
    marker: Int,
    model: AppModel,
    userScope: String,
    sent: List<JSONObject>,
    activeId: String
) {
    try {
        val resp = repo.json("/v1/library", payload)
        if (marker != model.generation || userScope != model.scope) return
        val merged = model.syncState.reconcile(resp, sent)
        model.saved = merged.first
        model.conversations = merged.second
        // A conflict on the active conversation's key moves the selection to its preserved key;
        // otherwise the old id stays.
        val newId = resp.optJSONArray("conflicts")?.objects()
            ?.firstOrNull { it.getString("originalKey") == activeId }?.getString("preservedKey")
        // The id is replaced only if the user has not switched conversations during the request.
        if (model.currentConversationId == activeId) model.currentConversationId = newId ?: activeId
        // Messages are not swapped while a chat is in progress.
        if (!model.chatting)
            model.conversations.firstOrNull { it.id == model.currentConversationId }
                ?.let { model.messages = it.messages }
        model.syncStatus = if (model.persist())
            "Synced. ${model.syncState.pending.size} changes pending."
        else
            "Could not save sync state; retry when storage is available."
    } catch (error: Exception) {
        if (error !is CancellationException && marker == model.generation && userScope == model.scope)
            model.syncStatus = "Not synced: ${error.message}. Your changes remain on this device."
    } finally {
        if (marker == model.generation && userScope == model.scope) model.syncing = false
    }
}
