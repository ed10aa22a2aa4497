package chat.casestudies.android

/**
 * Only key, title and body are required; role defaults to "additional".
 */
data class NativeReaderChapter(
    val key: String,
    val title: String,
    val body: String,
    val kind: String? = null,
    val emphasis: Boolean = false,
    val role: String = "additional",
    val authoredHeading: Boolean = false
) {
    // The body's paragraphs: split at blank lines (which may hold whitespace), blank ones dropped.
    val paragraphs: List<String> get() = body.split(Regex("\\n\\s*\\n")).filter { it.isNotBlank() }
}
