/*
 * Calls sktApi.login with the code and password, turning anything it throws into a failed Result.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.SktApi

internal suspend fun sktFiyatLoginResult(
    model: SktFiyatViewModel,
    code: String,
    password: String
): Result<SktApi.Session> = runCatching { model.sktApi.login(code, password) }
