/*
 * Streams a chat answer, routing each event through handleAskEvent, then records an error and
 * finishes the run only while that run is still current.
 */
package chat.casestudies.android

import java.util.concurrent.CancellationException

internal suspend fun runAsk(
    repo: Repository,
    q: String,
    model: AppModel,
    history: List<Message>,
    marker: Int,
    run: Int,
    userScope: String,
) {
    try {
        repo.chat(q, model.chatArchives, history, model.locale) { e -> handleAskEvent(marker, model, run, userScope, e) }
    } catch (e: Exception) {
        if (e !is CancellationException && marker == model.generation && run == model.chatRun) {
            model.chatError = e.message
        }
    } finally {
        // Saving and quota refresh follow every current run, even a failed one; pinning is skipped
        // when chatError is set.
        if (marker == model.generation && run == model.chatRun && model.scope == userScope) {
            model.chatting = false
            model.saveConversation()
            model.refreshQuota()
            if (model.pinnedChatId != null && model.chatError == null) model.pinChat()
        }
    }
}
