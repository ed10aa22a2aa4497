/*
 * Switches to the main dispatcher before applying a chat event, so model updates happen there.
 */
package chat.casestudies.android

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun handleAskEvent(marker: Int, model: AppModel, run: Int, userScope: String, e: JSONObject) =
    withContext(Dispatchers.Main) { applyAskEvent(marker, model, run, userScope, e) }
