/*
 * Keeps one saved session (token, code, name) in a Preferences DataStore so it outlasts restarts.
 * read returns it only when token and code are both non-blank, save writes all three keys in a
 * single edit, and clear removes everything.
 */
package com.fenbevio.terminal.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

internal val Context.sktSessionStore by preferencesDataStore("skt_session")

class SktSessionStore(private val context: Context) {
    private val tokenKey = stringPreferencesKey("token")
    private val codeKey = stringPreferencesKey("code")
    private val nameKey = stringPreferencesKey("name")

    data class Saved(val token: String, val code: String, val name: String)

    suspend fun read(): Saved? {
        val prefs = context.sktSessionStore.data.first()
        val token = prefs[tokenKey].orEmpty()
        val code = prefs[codeKey].orEmpty()
        // A missing or blank token or code counts as no session, so partial data yields null.
        if (token.isBlank() || code.isBlank()) return null
        return Saved(token, code, prefs[nameKey].orEmpty().ifBlank { code })
    }

    suspend fun save(token: String, code: String, name: String) {
        context.sktSessionStore.edit { prefs ->
            prefs[tokenKey] = token
            prefs[codeKey] = code
            // A blank name falls back to the code, e.g. name "" with code "A7" stores "A7".
            prefs[nameKey] = name.ifBlank { code }
        }
    }

    suspend fun clear() {
        context.sktSessionStore.edit { it.clear() }
    }
}
