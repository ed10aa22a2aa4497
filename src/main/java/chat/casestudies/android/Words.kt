/*
 * Holds one key-to-label map per supported locale, read from assets by load; text returns only raw
 * keys until load has run.
 */
package chat.casestudies.android

import android.content.Context
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * The app's localized labels, loaded once from `localized/<locale>.json` for each
 * supported locale.
 */
object Words {
    private var dictionaries = mapOf<String, Map<String, String>>()

    fun load(context: Context) {
        // Repeat calls do nothing once the maps are loaded.
        if (dictionaries.isNotEmpty()) return
        dictionaries = supportedLocales.associateWith { lang ->
            context.assets.open("localized/$lang.json").bufferedReader().use { r ->
                JSONObject(r.readText()).let { o -> o.keys().asSequence().associateWith { o.getString(it) } }
            }
        }
    }

    /**
     * A key missing for "fr" falls back to English, then to the key itself.
     */
    fun text(locale: String, key: String): String =
        dictionaries[locale]?.get(key) ?: dictionaries["en"]?.get(key) ?: key
}
