/*
 * Rebuilds the same store sales matrix and image pair as the live path, but chooses the shared
 * note by how many images failed.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.StoreReport
import com.fenbevio.terminal.model.WatchCode
import com.fenbevio.terminal.share.matrixTableFromReports
import com.fenbevio.terminal.share.renderMatrixSharePair
import com.fenbevio.terminal.share.reportCaption

internal class RepublishMatrixRendered(
    private val reports: List<StoreReport>,
    private val watch: List<WatchCode>,
    private val binds: List<List<String>>,
    private val failed: Int,
    private val model: ReportViewModel,
) {

    suspend operator fun invoke(): MatrixBundle {
        val table = matrixTableFromReports(reports, watch, binds)
        val caption = reportCaption("Mağaza satış raporu", table.storeNames)
        // With failed = 2 the note reports two missing images, while zero or a negative count
        // falls back to the standard note.
        val note = when {
            failed > 0 -> "Seçili sekme. $failed görsel eksik."
            else -> "Seçili sekme paylaşılır. Fiyat yok."
        }
        val pair = renderMatrixSharePair(
            context = model.getApplication(),
            table = table,
            storesName = "satis-magazalar.png",
            productsName = "satis-urunler.png",
        )
        // Both images get the same caption and note, so they differ only in layout.
        return MatrixBundle(
            stores = PreparedImage(pair.storesOnTop, caption, note),
            products = PreparedImage(pair.productsOnTop, caption, note),
        )
    }
}
