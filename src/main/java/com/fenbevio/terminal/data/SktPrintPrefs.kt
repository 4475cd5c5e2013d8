/*
 * Keeps one boolean, whether SKT prints include images, in its own DataStore file; images() reads
 * the current snapshot each time it is called.
 */
package com.fenbevio.terminal.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.sktPrintStore by preferencesDataStore("skt_print")

/** SKT baskısı için görsel tercihi; varsayılan KAPALI. */
class SktPrintPrefs(private val context: Context) {
    private val imagesKey = booleanPreferencesKey("images")

    suspend fun images(): Boolean =
        context.sktPrintStore.data.first()[imagesKey] ?: false

    suspend fun setImages(on: Boolean) {
        context.sktPrintStore.edit { it[imagesKey] = on }
    }
}
