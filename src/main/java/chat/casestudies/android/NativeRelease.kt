/*
 * Picks the newest installable Android build from a JSON release listing. An item counts only if
 * it is a signed android release-channel entry with a positive versionCode, a version of two to
 * four numeric parts and a 64-character lowercase hex digest. Any item that fails a check or
 * throws is skipped. Of the remaining items, the one with the highest versionCode is returned, or
 * null if none qualify.
 */
package chat.casestudies.android

import org.json.JSONObject
import java.net.URI

data class NativeRelease(val version: String, val versionCode: Int, val url: String, val sha256: String) {
    companion object {
        fun latest(data: JSONObject): NativeRelease? = data.optJSONArray("items")
            ?.objects()
            ?.mapNotNull {
                try {
                    if (it.optString("platform") != "android" ||
                        it.optString("channel") != "release" ||
                        !it.optBoolean("signed")
                    ) return@mapNotNull null
                    val code = it.optInt("versionCode", 0)
                    val version = it.optString("version")
                    val digest = it.optString("sha256")
                    if (code < 1 ||
                        !Regex("[0-9]+(?:\\.[0-9]+){1,3}").matches(version) ||
                        !Regex("[a-f0-9]{64}").matches(digest)
                    ) return@mapNotNull null
                    // Only plain https APK links under /downloads/ on the release host are accepted.
                    val target = URI("https://releases.example").resolve(it.getString("url"))
                    // Relative links were resolved against the release host, so a bare
                    // "/downloads/app.apk" passes. A port of -1 means none was written, so even an
                    // explicit :443 is rejected.
                    if (target.scheme != "https" ||
                        target.host != "releases.example" ||
                        target.port != -1 ||
                        target.userInfo != null ||
                        target.rawQuery != null ||
                        target.fragment != null ||
                        !Regex("/downloads/[A-Za-z0-9._-]+\\.apk").matches(target.rawPath)
                    ) return@mapNotNull null
                    NativeRelease(version, code, target.toString(), digest)
                } catch (_: Exception) { null }
            }
            ?.maxByOrNull { it.versionCode }
    }
}
