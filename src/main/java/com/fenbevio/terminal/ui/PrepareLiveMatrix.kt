/*
 * Builds the store sales matrix from reports, watched codes and bindings, renders it as two PNG
 * images, and pairs both with one caption and a fixed note.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.StoreReport
import com.fenbevio.terminal.model.WatchCode
import com.fenbevio.terminal.share.matrixTableFromReports
import com.fenbevio.terminal.share.renderMatrixSharePair
import com.fenbevio.terminal.share.reportCaption

internal class PrepareLiveMatrix(
    private val reports: List<StoreReport>,
    private val watch: List<WatchCode>,
    private val binds: List<List<String>>,
    private val model: ReportViewModel,
) {

    suspend operator fun invoke(): MatrixBundle {
        val table = matrixTableFromReports(reports, watch, binds)
        // The caption uses the table's store names, so the table has to be built first.
        val caption = reportCaption("Mağaza satış raporu", table.storeNames)
        val note = "Seçili sekme paylaşılır. Fiyat yok."
        // One render yields both layouts, stores on top and products on top, each saved under its
        // own file name.
        val pair = renderMatrixSharePair(
            context = model.getApplication(),
            table = table,
            storesName = "satis-magazalar.png",
            productsName = "satis-urunler.png",
        )
        return MatrixBundle(
            stores = PreparedImage(pair.storesOnTop, caption, note),
            products = PreparedImage(pair.productsOnTop, caption, note),
        )
    }
}
