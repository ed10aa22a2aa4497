// Stand-in for the case-study server's accounts (service.example /v1/account/*: login, tokens, profile, quota,
// web-session hand-off, case requests) and for the Google sign-in service (its native start page and the code
// exchange with a PKCE check). Accounts come from stubs/data/accounts.json; all changes live in memory.
package chat.casestudies.stub

import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

internal fun randomHex(bytes: Int) = ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
internal fun sha256(text: String): ByteArray = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
internal fun sha256Hex(text: String) = sha256(text).joinToString("") { "%02x".format(it) }
private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
private fun pbkdf2(password: String, salt: ByteArray, iterations: Int): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, iterations, 256)).encoded

internal class StubAccount(j: JSONObject) {
    val id: String = j.getString("id")
    var handle: String = j.getString("handle")
    var email: String? = j.optString("email").takeIf { it.isNotBlank() }
    var verified = j.optBoolean("verified")
    var plan: String = j.optString("plan", "free")
    val limit = j.optInt("quota", 5)
    val google = j.optBoolean("google")
    private val iterations = j.getInt("iterations")
    private var salt = unhex(j.getString("salt"))
    private var hash = unhex(j.getString("hash"))
    private var asked = 0
    private var day = LocalDate.now(ZoneOffset.UTC)

    fun checks(password: String) = MessageDigest.isEqual(pbkdf2(password, salt, iterations), hash)
    fun setPassword(password: String) { salt = unhex(randomHex(16)); hash = pbkdf2(password, salt, iterations) }

    /** Questions asked today (UTC); the count starts again each day. */
    var used: Int
        get() { LocalDate.now(ZoneOffset.UTC).let { if (it != day) { day = it; asked = 0 } }; return asked }
        set(value) { used; asked = value }
    val spent get() = plan != "pro" && used >= limit

    fun profile(): JSONObject = JSONObject().put("plan", plan).put("user", JSONObject().put("id", id).put("handle", handle)
        .put("verified", verified).apply { email?.let { put("email", it) } })

    /** `limit` is JSON null on "pro" (unlimited), the one null the app reads. */
    fun quota(): JSONObject = JSONObject().put("used", used).put("limit", if (plan == "pro") JSONObject.NULL else limit)
        .put("resetAt", LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString()).put("plan", plan)
}

internal class StubAccounts(dir: File) {
    private class Grant(val challenge: String, val account: String, val expires: Long)

    val all = JSONObject(File(dir, "accounts.json").readText()).getJSONArray("accounts")
        .let { a -> (0 until a.length()).map { StubAccount(a.getJSONObject(it)) } }.toMutableList()
    private val tokens = HashMap<String, String>()          // SHA-256 of a token -> account id
    private val grants = HashMap<String, Grant>()           // Google code -> its PKCE challenge and account
    private val requests = HashSet<String>()

    fun byHandle(handle: String) = all.firstOrNull { it.handle.equals(handle.trim(), ignoreCase = true) }
        ?: throw IllegalArgumentException("No account \"$handle\" in the stub.")

    fun user(token: String?): StubAccount? = token?.let { tokens[sha256Hex(it)] }?.let { id -> all.firstOrNull { it.id == id } }

    /** A fresh token `app_` + 64 hex; only its hash is kept. */
    private fun signIn(account: StubAccount): JSONObject {
        val token = "app_" + randomHex(32)
        tokens[sha256Hex(token)] = account.id
        return account.profile().put("token", token)
    }

    fun login(body: JSONObject): JSONObject {
        val account = all.firstOrNull { it.handle.equals(body.optString("handle").trim(), ignoreCase = true) }
        if (account == null || !account.checks(body.optString("password"))) throw StubError(401, "BAD_CREDENTIALS", "Wrong name or password.")
        return signIn(account)
    }

    fun revoke(token: String?) = token != null && tokens.remove(sha256Hex(token)) != null
    fun revokeAll(account: StubAccount, except: String? = null) { tokens.entries.removeIf { it.value == account.id && it.key != except?.let(::sha256Hex) } }

    fun profile(account: StubAccount, token: String, body: JSONObject): JSONObject = when (body.optString("action")) {
        "email" -> {
            val email = body.optString("email").trim()
            if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) throw StubError(400, "INVALID_EMAIL", "Enter a valid email address.")
            if (all.any { it !== account && it.email.equals(email, ignoreCase = true) }) throw StubError(409, "EMAIL_TAKEN", "This email address is already in use.")
            if (account.email != email) { account.email = email; account.verified = false }
            // No message is sent in this stub: the flag only says the address is now unverified,
            // and nothing here ever sets verified back to true.
            JSONObject().put("verificationSent", !account.verified)
        }
        "password" -> {
            if (!account.checks(body.optString("old"))) throw StubError(400, "WRONG_PASSWORD", "The current password is wrong.")
            val new = body.optString("new")
            if (new.length !in 10..200) throw StubError(400, "WEAK_PASSWORD", "A password needs 10 to 200 characters.")
            account.setPassword(new)
            revokeAll(account, except = token)
            JSONObject().put("ok", true)
        }
        "rename" -> {
            val handle = body.optString("handle")
            if (!handle.matches(Regex("[a-z0-9_]{3,20}"))) throw StubError(400, "INVALID_HANDLE", "A name has 3 to 20 characters: a-z, 0-9 and _.")
            if (all.any { it !== account && it.handle.equals(handle, ignoreCase = true) }) throw StubError(409, "HANDLE_TAKEN", "This name is taken.")
            account.handle = handle
            JSONObject().put("ok", true)
        }
        "delete" -> {
            if (!account.checks(body.optString("password"))) throw StubError(400, "WRONG_PASSWORD", "The password is wrong.")
            all.remove(account)
            revokeAll(account)
            JSONObject().put("deleted", true)
        }
        else -> throw StubError(400, "UNKNOWN_ACTION", "Unknown profile action.")
    }

    /** The membership hand-off URL with a fresh code, in the form validMembershipHandoff accepts (its host is not rebuilt). */
    fun webSession(body: JSONObject): JSONObject {
        if (body.optString("plan", "monthly") !in setOf("monthly", "yearly")) throw StubError(400, "INVALID_PLAN", "Unknown membership plan.")
        // The code is random and stored nowhere, so nothing in this stub can redeem it, and the
        // requested plan is only checked, not used.
        return JSONObject().put("url", "https://login.reader-app.example/google/native/web-session?code=${randomHex(32)}")
    }

    fun requestCases(account: StubAccount, body: JSONObject): JSONObject {
        val archive = body.optString("archive")
        val question = body.optString("question").trim()
        if (archive !in HOSTS) throw StubError(400, "UNKNOWN_ARCHIVE", "Unknown archive.")
        if (question.isEmpty() || question.length > 2000) throw StubError(400, "INVALID_QUESTION", "The question is empty or too long.")
        // Only a key per account, archive and lower-cased question is kept, for spotting repeats;
        // a queued request leads to nothing further here.
        return if (requests.add("${account.id}|$archive|${question.lowercase()}")) JSONObject().put("queued", true) else JSONObject().put("duplicate", true)
    }

    /** The Google start page: the Location it redirects to for the start URL's [query], or a StubError. */
    fun googleStart(query: Map<String, String>, refuse: Boolean): String {
        val state = query["state"].orEmpty()
        val challenge = query["code_challenge"].orEmpty()
        if (query["client"] != "android" || query["code_challenge_method"] != "S256" || !challenge.matches(Regex("[A-Za-z0-9_-]{43}")) || state.isBlank())
            throw StubError(400, "INVALID_REQUEST", "The sign-in request is incomplete.")
        val back = "casestudies-android://auth/google?state=${URLEncoder.encode(state, "UTF-8")}"
        // The first account flagged google is always the one signed in, unlike a real Google
        // sign-in, where the person picks the account.
        val account = all.firstOrNull { it.google }
        if (refuse || account == null) return "$back&error=access_denied"
        val code = randomHex(32)
        grants[code] = Grant(challenge, account.id, System.currentTimeMillis() + 600_000)
        return "$back&code=$code"
    }

    /** Exchanges a Google code once; the verifier's S256 must equal the challenge of the start page. */
    fun google(body: JSONObject): JSONObject {
        val grant = grants.remove(body.optString("code")) ?: throw StubError(400, "INVALID_GRANT", "This sign-in code is not valid or was already used.")
        val verifier = body.optString("code_verifier")
        val s256 = Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(verifier))
        if (!verifier.matches(Regex("[A-Za-z0-9._~-]{43,128}")) || !MessageDigest.isEqual(s256.toByteArray(), grant.challenge.toByteArray()))
            throw StubError(400, "INVALID_GRANT", "The sign-in could not be verified.")
        if (System.currentTimeMillis() > grant.expires) throw StubError(400, "INVALID_GRANT", "This sign-in code has expired.")
        val account = all.firstOrNull { it.id == grant.account } ?: throw StubError(400, "INVALID_GRANT", "This account no longer exists.")
        return signIn(account)
    }
}
