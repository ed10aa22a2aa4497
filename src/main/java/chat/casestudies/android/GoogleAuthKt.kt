package chat.casestudies.android

import java.net.URI

fun validMembershipHandoff(raw: String): Boolean = try {
    val uri = URI(raw)
    uri.scheme == "https" && uri.host == "login.reader-app.example" &&
        uri.path == "/google/native/web-session" && uri.port == -1 &&
        uri.userInfo == null && uri.fragment == null &&
        Regex("code=[a-f0-9]{64}").matches(uri.rawQuery ?: "")
} catch (_: Exception) { false }
