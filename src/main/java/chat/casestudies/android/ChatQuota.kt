package chat.casestudies.android

import org.json.JSONObject

/** Chat usage: messages used and the limit, if there is one. */
data class ChatQuota(val used: Int, val limit: Int?) {
    /**
     * Null when there is no limit. Clamped to 0 when used exceeds limit, e.g. 12 of 10.
     */
    val remaining: Int? get() = limit?.let { (it - used).coerceAtLeast(0) }
}

private fun readNonnegativeInteger(obj: JSONObject, key: String): Int? {
    val n = obj.opt(key) as? Number
    val number = n?.toDouble()
    // Rejects NaN, infinities, negatives, fractions and anything above Int.MAX_VALUE, so toInt
    // never truncates or clamps; 3.5 or -1 give null.
    if (number == null || !number.isFinite() || number < 0.0 || number > Int.MAX_VALUE.toDouble() || number % 1.0 != 0.0) return null
    return number.toInt()
}

fun readChatQuota(response: JSONObject, accountPlan: String): ChatQuota? {
    val used = readNonnegativeInteger(response, "used") ?: return null
    if (!response.has("limit")) return null
    // A null limit means unlimited, which only the "pro" plan has.
    if (response.isNull("limit")) {
        // A plan in the response overrides accountPlan; accountPlan is used only when absent.
        return if (response.optString("plan", accountPlan) == "pro") ChatQuota(used, null) else null
    }
    val limit = readNonnegativeInteger(response, "limit") ?: return null
    return ChatQuota(used, limit)
}
