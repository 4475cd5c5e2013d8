/*
 * Calls the API password change inside runCatching, so any thrown error returns as a failed
 * Result.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.SktApi

internal class SktChangePasswordResult(private val model: SktFiyatViewModel, private val auth: String, private val current: String, private val next: String) {
    suspend fun run(): Result<SktApi.Session> = runCatching { model.sktApi.changePassword(auth, current, next) }
}
