/*
 * Builds a sales report across stores. Each store is loaded in turn on the IO dispatcher,
 * successful reports are collected, and each failure becomes an error line that is also pushed as
 * job progress. At the end the UI state is replaced in one update and image filling is scheduled,
 * unless a newer generation has started.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.AppSettings
import com.fenbevio.terminal.model.StoreRecord
import com.fenbevio.terminal.model.StoreReport
import com.fenbevio.terminal.model.WatchCode
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun ReportViewModel.runSalesReport(
    stores: List<StoreRecord>,
    items: List<WatchCode>,
    generation: Int,
    settings: AppSettings,
) {
    val reports = mutableListOf<StoreReport>()
    val errors = mutableListOf<String>()
    // The progress total counts every store-item pair, e.g. 3 stores × 4 items = 12.
    val totalPairs = stores.size * items.size
    var donePairs = 0

    stores.forEachIndexed { index, store ->
        val step = "${store.name} · ${index + 1}/${stores.size}"
        // Stores run one after another because withContext suspends until each one finishes, so
        // donePairs is never advanced by two stores at once.
        val result = withContext(Dispatchers.IO) {
            loadStoreReport(
                settings = settings,
                store = store,
                items = items,
                donePairs = donePairs,
                step = step,
                totalPairs = totalPairs,
                onPair = { donePairs += 1 },
            )
        }
        result.getOrNull()?.let { reports.add(it) }
        result.exceptionOrNull()?.let {
            errors.add("${store.name}: ${it.message ?: "alınamadı"}")
            pushJob("Satış raporu", step, errors.last(), "", donePairs, totalPairs)
        }
    }

    val final = reports.toList()
    // If salesGeneration has changed, a newer run has started, so this result is stale and is
    // dropped without touching the UI.
    if (generation != salesGeneration) return
    _ui.update {
        it.copy(
            reports = final,
            loading = false,
            error = errors.takeIf { e -> e.isNotEmpty() }?.joinToString("\n"),
            status = when {
                // Any report wins; with no reports, the first error becomes the status, and
                // otherwise a fallback text is shown.
                reports.isNotEmpty() -> "Rapor hazır"
                errors.firstOrNull() != null -> errors.first()
                else -> "Rapor alınamadı"
            },
            job = null,
        )
    }
    scheduleImageFill(final, generation)
}

/** Tek mağazanın satış raporu; biten her mağaza-ürün çifti için [onPair] çağrılır. */
internal fun ReportViewModel.loadStoreReport(
    settings: AppSettings,
    store: StoreRecord,
    items: List<WatchCode>,
    donePairs: Int,
    step: String,
    totalPairs: Int,
    onPair: () -> Unit,
): Result<StoreReport> {
    // The counter is seeded with the running count. After salesResult returns, onPair fires once
    // for each step the counter advanced, e.g. 6 → 9 gives three calls.
    val done = AtomicInteger(donePairs)
    return salesResult(settings, store, items, done, step, totalPairs).also { repeat(done.get() - donePairs) { onPair() } }
}
