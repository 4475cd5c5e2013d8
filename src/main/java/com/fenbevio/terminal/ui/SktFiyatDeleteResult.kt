/*
 * Calls sktApi.delete with the auth and id, turning anything it throws into a failed Result.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.SktApi

internal suspend fun sktFiyatDeleteResult(
    model: SktFiyatViewModel,
    auth: String,
    id: String
): Result<SktApi.Snapshot> = runCatching { model.sktApi.delete(auth, id) }
