/*
 * Holds the state of one pending request: two random strings, the creation time in milliseconds
 * and the endpoint. It is serialised to a JSON string with json() and read back with from(), and
 * it counts as usable for ten minutes after creation.
 */
package chat.casestudies.android

import java.security.SecureRandom
import java.util.Base64

import org.json.JSONObject

data class PendingGoogle(
    val verifier: String,
    val state: String,
    val createdAt: Long,
    val endpoint: String,
) {
    fun json(): String = JSONObject()
        .put("verifier", verifier).put("state", state).put("createdAt", createdAt)
        .put("endpoint", endpoint).toString()

    /**
     * True only while createdAt ≤ now < createdAt + 600000, so a clock set earlier than creation
     * also gives false.
     */
    fun isFresh(now: Long): Boolean = now >= createdAt && now - createdAt < 600_000

    companion object {
        fun create(endpoint: String, now: Long = System.currentTimeMillis()): PendingGoogle =
            PendingGoogle(random(), random(), now, endpoint)

        /**
         * 32 random bytes encode to a 43-character URL-safe string with no padding.
         */
        private fun random(): String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

        /**
         * JSONObject getters throw JSONException when a key is missing or has the wrong type.
         */
        fun from(raw: String): PendingGoogle = with(JSONObject(raw)) {
            PendingGoogle(
                getString("verifier"),
                getString("state"),
                getLong("createdAt"),
                getString("endpoint")
            )
        }
    }
}
