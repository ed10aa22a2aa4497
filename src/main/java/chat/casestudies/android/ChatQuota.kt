package chat.casestudies.android

/** Chat usage: messages used and the limit, if there is one. */
data class ChatQuota(val used: Int, val limit: Int?) {
    /**
     * Null when there is no limit. Clamped to 0 when used exceeds limit, e.g. 12 of 10.
     */
    val remaining: Int? get() = limit?.let { (it - used).coerceAtLeast(0) }
}
