/*
 * Starts native Google sign-in with a PKCE challenge and checks the app-scheme redirect that comes
 * back, using a pending record that holds the verifier and state. challenge hashes the verifier
 * with SHA-256 and base64url-encodes it without padding, as S256 requires. callback must get the
 * same pending record that start used. It rejects stale records, off-target URIs, duplicate query
 * keys and a state mismatch, then returns either the page's error or a 64-character lowercase hex
 * code.
 */
package chat.casestudies.android

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64

internal object GoogleAuth {
    const val ACCOUNT = "https://login.reader-app.example"
    const val STORAGE = "casestudies.android.pending.google.v1"
    fun challenge(verifier: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
    fun start(pending: PendingGoogle, locale: String) = "$ACCOUNT/google/native/start?client=android&code_challenge=${challenge(pending.verifier)}&code_challenge_method=S256&state=${pending.state}&lang=${URLEncoder.encode(locale, "UTF-8")}"
    fun callback(raw: String, pending: PendingGoogle, now: Long = System.currentTimeMillis()): GoogleCallback {
        // Each failed check throws IllegalArgumentException with "google_expired" or
        // "google_invalid".
        require(pending.isFresh(now)) { "google_expired" }
        val uri = URI(raw)
        require(uri.scheme == "casestudies-android" && uri.host == "auth" && uri.path == "/google" && uri.port == -1 && uri.userInfo == null && uri.rawFragment.isNullOrEmpty()) { "google_invalid" }
        val pairs = (uri.rawQuery ?: "").split('&').filter { it.isNotBlank() }.map {
            val p = it.split('=', limit = 2)
            URLDecoder.decode(p[0], "UTF-8") to URLDecoder.decode(p.getOrElse(1) { "" }, "UTF-8")
        }
        // Duplicates are refused because toMap would otherwise keep the last value without
        // complaint.
        require(pairs.map { it.first }.distinct().size == pairs.size) { "google_invalid" }
        val q = pairs.toMap()
        // Compares the state in constant time.
        require(MessageDigest.isEqual((q["state"] ?: "").toByteArray(), pending.state.toByteArray())) { "google_invalid" }
        val error = q["error"]
        // An error reply that also carries a code is rejected.
        if (error != null) { require(q["code"] == null); return GoogleCallback.Error(error) }
        val code = q["code"] ?: ""
        require(Regex("[a-f0-9]{64}").matches(code)) { "google_invalid" }
        return GoogleCallback.Code(code)
    }
}

/** What the Google callback carried: a code to exchange, or the error the sign-in page gave. */
internal sealed class GoogleCallback {
    data class Code(val code: String) : GoogleCallback()
    data class Error(val error: String) : GoogleCallback()
}

/**
 * Any parse failure yields false. The query must be exactly one code parameter.
 */
fun validMembershipHandoff(raw: String): Boolean = try {
    val uri = URI(raw)
    uri.scheme == "https" && uri.host == "login.reader-app.example" &&
        uri.path == "/google/native/web-session" && uri.port == -1 &&
        uri.userInfo == null && uri.fragment == null &&
        Regex("code=[a-f0-9]{64}").matches(uri.rawQuery ?: "")
} catch (_: Exception) { false }
