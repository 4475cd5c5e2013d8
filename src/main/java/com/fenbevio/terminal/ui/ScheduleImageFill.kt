/*
 * Fills images for a snapshot of sales reports on the IO dispatcher, then merges them into the
 * current UI reports unless a newer sales load has begun.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.StoreReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal class ScheduleImageFill(
    private val generation: Int,
    private val model: ReportViewModel,
    private val snapshot: List<StoreReport>,
) {

    suspend operator fun invoke() {
        val filled = withContext(Dispatchers.IO) {
            model.withRakipImages(snapshot, null)
        }
        // A newer sales load has started; these images belong to an outdated one.
        if (generation != model.salesGeneration) return
        model._ui.update { ui ->
            if (generation != model.salesGeneration) return@update ui
            ui.copy(reports = model.mergeRakipImages(ui.reports, filled))
        }
    }
}
