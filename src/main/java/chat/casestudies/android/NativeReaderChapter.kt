package chat.casestudies.android

/**
 * Only key, title and body are required; role defaults to "additional".
 */
internal data class NativeReaderChapter(
    val key: String,
    val title: String,
    val body: String,
    val kind: String? = null,
    val emphasis: Boolean = false,
    val role: String = "additional",
    val authoredHeading: Boolean = false
)
