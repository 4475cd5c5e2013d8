/*
 * Loads promotions through the API and wraps the products or any thrown failure in a Result.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.ProductHit
import kotlinx.coroutines.flow.update

internal class LoadPromosResult(private val model: ReportViewModel) {

    suspend operator fun invoke(): Result<List<ProductHit>> {
        return runCatching {
            // Each page callback pushes the products loaded so far and a page-of-pages label into
            // the UI state.
            model.api.loadPromotions(
                onPage = { page, pages, loaded ->
                    model._ui.update { it.copy(promos = loaded, promoLabel = "Sayfa $page/$pages alınıyor") }
                },
            )
        }
    }
}
