/*
 * Clears one group's list through the API; a thrown error becomes a failed Result.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.SktApi

internal class SktClearListResult(private val model: SktFiyatViewModel, private val auth: String, private val grup: String) {
    suspend fun run(): Result<SktApi.Snapshot> = runCatching { model.sktApi.clear(auth, grup) }
}
