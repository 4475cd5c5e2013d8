package com.fenbevio.terminal.ui

import com.fenbevio.terminal.data.StoreReportService
import com.fenbevio.terminal.model.AppSettings
import com.fenbevio.terminal.model.StoreRecord

/**
 * Pull the revenue report for one store, reporting progress as a job update
 * and capturing any failure in the returned result.
 */
internal suspend fun startCiroResult(
    model: ReportViewModel,
    settings: AppSettings,
    store: StoreRecord,
    currentLabel: String,
    index: Int,
    stores: List<StoreRecord>,
): Result<StoreReportService.Ciro> {
    // Cancellation also lands in the result instead of propagating. Progress reports this store as
    // index out of stores.size.
    return runCatching {
        model.reports.pullCiro(settings, store) { progress ->
            model.pushJob("Ciro", currentLabel, progress.text, "Sorgu sürüyor", index, stores.size)
        }
    }
}
