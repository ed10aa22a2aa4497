/*
 * Posts a Google native token payload to the auth service's exchange endpoint.
 */
package chat.casestudies.android

import org.json.JSONObject

internal suspend fun exchangeGoogleToken(payload: JSONObject): JSONObject =
    Repository("https://auth.service.example").json("/google/native/token", payload)
