package chat.casestudies.android

import org.json.JSONObject

// Reads an optional text field; blank values and the literal "null" become null.
fun JSONObject.readerText(key: String): String? =
    optString(key).takeIf { it.isNotBlank() && it != "null" }
