/*
 * Loads a state snapshot from the API with the saved session's token; errors are not caught here.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.data.SktSessionStore
import com.fenbevio.terminal.net.SktApi

internal class SktSnapFetch(private val model: SktFiyatViewModel, private val saved: SktSessionStore.Saved) {
    suspend fun run(): SktApi.Snapshot = model.sktApi.state(saved.token, 0)
}
