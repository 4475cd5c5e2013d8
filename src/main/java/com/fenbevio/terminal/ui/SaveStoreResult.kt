/*
 * Saves the report store's email and password through the settings repository and returns the
 * stored record or the caught exception as a Result.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.StoreRecord

internal class SaveStoreResult(
    private val model: ReportViewModel,
    private val email: String,
    private val password: String,
) {

    suspend operator fun invoke(): Result<StoreRecord> {
        return runCatching { model.settingsRepo.saveReportStore(email, password) }
    }
}
