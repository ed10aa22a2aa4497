/*
 * Loads the account quota and stores it only if the generation, user and quota run are unchanged;
 * failures other than cancellation are dropped.
 */
package chat.casestudies.android

import java.util.concurrent.CancellationException

import org.json.JSONObject

suspend fun refreshQuota(
    repo: Repository,
    currentPlan: String,
    marker: Int,
    model: AppModel,
    identity: String,
    run: Int
) { try {
    val response: JSONObject = repo.json("/v1/account/quota")
    val quota = readChatQuota(response, currentPlan)
    // A newer run wins even when this response arrives later.
    if (marker == model.generation && identity == model.userId && run == model.quotaRun) {
        model.quota = quota
    }
} catch (error: Exception) {
    if (error is CancellationException) throw error
} }
