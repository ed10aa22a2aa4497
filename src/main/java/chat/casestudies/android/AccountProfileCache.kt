/*
 * Builds a trimmed account profile for caching, tags it with a SHA-256 hex fingerprint of the
 * session token, and restores it only after re-validating it and matching the current token's
 * fingerprint. Both writing and reading go through accountProfile, so any extra fields in a cached
 * string are dropped. The restore path returns null on any failure.
 */
package chat.casestudies.android

import org.json.JSONObject
import java.security.MessageDigest

// Copies only the user identity, plan and Apple flag; throws when id, handle or plan is invalid.
fun accountProfile(account: JSONObject): JSONObject {
    val user = account.getJSONObject("user")
    val id = user.opt("id") as? String
    val handle = user.opt("handle") as? String
    // `as? String` turns a non-string id such as 42 into null, so the require fails.
    require(!id.isNullOrBlank() && !handle.isNullOrBlank())
    // optString returns an empty string when plan is missing, and the list check rejects that.
    val plan = account.optString("plan")
    require(plan in listOf("free", "pro"))
    return JSONObject()
        .put("user", JSONObject()
            .put("id", id)
            .put("handle", handle)
            .put("verified", user.optBoolean("verified"))
            .apply {
                (user.opt("email") as? String)
                    ?.takeIf(String::isNotBlank)
                    ?.let { put("email", it) }
            })
        .put("plan", plan)
        .put("apple", account.optBoolean("apple"))
}

private fun sessionFingerprint(token: String): String {
    require(token.isNotBlank())
    // 32 digest bytes at two hex digits each give 64 lowercase characters, the shape that
    // sanitizeProfileCache checks for.
    return MessageDigest.getInstance("SHA-256")
        .digest(token.toByteArray())
        .joinToString("") { "%02x".format(it) }
}

/**
 * Validation errors from accountProfile are not caught here and reach the caller.
 */
fun cachedAccountProfile(account: JSONObject, token: String): JSONObject =
    accountProfile(account).put("sessionFingerprint", sessionFingerprint(token))

// Re-validates a cached profile and its SHA-256 fingerprint; returns null when either is invalid.
fun sanitizeProfileCache(raw: String): String? = try {
    val cached = JSONObject(raw)
    val fingerprint = cached.optString("sessionFingerprint")
    require(fingerprint.matches(Regex("[a-f0-9]{64}")))
    // Passing the cache back through accountProfile keeps only the whitelisted fields plus the
    // checked fingerprint.
    accountProfile(cached).put("sessionFingerprint", fingerprint).toString()
} catch (_: Exception) {
    null
}

// Compares the fingerprints in constant time.
fun restoreAccountProfile(raw: String, token: String): JSONObject? = try {
    val cached = sanitizeProfileCache(raw)?.let(::JSONObject)
    // After sanitizing, both sides are 64 bytes, so isEqual compares the full contents.
    if (cached != null && MessageDigest.isEqual(
            cached.getString("sessionFingerprint").toByteArray(),
            sessionFingerprint(token).toByteArray(),
        )
    ) accountProfile(cached) else null
} catch (_: Exception) {
    null
}
