package chat.casestudies.android

import java.util.Locale

object ReaderGrade {
    val labels = mapOf(
        "incremental" to "Incremental",
        "costly" to "Costly",
        "substantial" to "Substantial",
        "embarrassing" to "Embarrassing",
        "clever" to "Clever",
        "transformative" to "Transformative",
        "catastrophic" to "Catastrophic",
        "neat" to "Neat",
        "inspired" to "Inspired",
        "lucky" to "Lucky",
        "fortunate" to "Fortunate"
    )

	/**
	 * Blank becomes null; an unknown grade is returned as given, untrimmed, while known ones are
	 * translated with the English label as fallback.
	 */
	fun label(raw: String?, translate: (String, String) -> String): String? {
		if (raw.isNullOrBlank()) return null
		val key = raw.trim().lowercase(Locale.ROOT)
		val english = labels[key] ?: return raw
		return translate("reader.grade.$key", english)
	}
}

// The translate function ReaderGrade.label takes: the locale's text for a key, or the English
// label where the locale has none (ui gives the key itself back then).
fun gradeLabelFormatter(locale: String): (String, String) -> String =
    { key, english -> ui(locale, key).takeUnless { it == key } ?: english }
