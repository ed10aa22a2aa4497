/*
 * Keeps strings by key in a preferences file apart from the app's other settings; read gives null
 * for an absent key.
 */
package chat.casestudies.android

import android.content.Context

/**
 * Secrets kept on this device: a token per endpoint and the pending Google sign-in, in private
 * shared preferences of their own. write(key, null) erases the key.
 */
class TokenVault(app: Context) {
    private val store = app.getSharedPreferences("token_vault", Context.MODE_PRIVATE)

    fun read(key: String): String? = store.getString(key, null)

    /**
     * commit writes synchronously, so a read right after write sees the change.
     */
    fun write(key: String, value: String?) { store.edit().apply { if (value == null) remove(key) else putString(key, value) }.commit() }
}
