/*
 * Adds the pending item, with its optional image and stored date, through the API; any thrown
 * error becomes a failed Result.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.SktApi

internal class SktConfirmDateAddResult(private val model: SktFiyatViewModel, private val auth: String, private val pending: SktFiyatViewModel.Pending, private val image: String?, private val stored: String) {
    suspend fun run(): Result<SktApi.Snapshot> = runCatching { model.sktApi.add(auth, pending.group, pending.code, pending.name, image, stored) }
}
