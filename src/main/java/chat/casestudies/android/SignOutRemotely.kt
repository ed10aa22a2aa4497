/*
 * Posts an empty body to the logout endpoint; any failure only sets a message on the model.
 */
package chat.casestudies.android

import org.json.JSONObject

internal suspend fun signOutRemotely(repo: Repository, model: AppModel) {
    try {
        repo.json("/v1/account/logout", JSONObject())
    } catch (_: Exception) {
        model.error = "Signed out on this device. Remote sign-out could not be confirmed."
    }
}
