/*
 * Asks sktApi.state for a snapshot using the auth and the known value, turning anything it throws
 * into a failed Result.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.SktApi

internal suspend fun sktFiyatStartPollResult(
    model: SktFiyatViewModel,
    auth: String,
    known: Long
): Result<SktApi.Snapshot> = runCatching { model.sktApi.state(auth, known) }
