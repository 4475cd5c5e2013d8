/*
 * Builds one store's sales report through reports.build and turns each progress event into a job
 * status update; any exception becomes a failed Result instead of propagating.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.AppSettings
import com.fenbevio.terminal.model.StoreRecord
import com.fenbevio.terminal.model.StoreReport
import com.fenbevio.terminal.model.WatchCode
import java.util.concurrent.atomic.AtomicInteger

/** Mağazanın satış raporunu kurar, ilerlemeyi iş durumuna yansıtır; hatayı Result olarak döndürür. */
internal fun ReportViewModel.salesResult(
    settings: AppSettings,
    store: StoreRecord,
    items: List<WatchCode>,
    done: AtomicInteger,
    step: String,
    total: Int,
): Result<StoreReport> = runCatching {
    reports.build(settings, store, items) { event ->
        if (event.phase == "sales-done") done.incrementAndGet()
        // The item text is empty when event.total is 0 or less; index 3 with total 12 gives "Ürün
        // 3/12".
        pushJob(
            "Satış raporu", step, event.text,
            if (event.total > 0) "Ürün ${event.index}/${event.total}" else "",
            done.get(), total,
        )
    }
}
