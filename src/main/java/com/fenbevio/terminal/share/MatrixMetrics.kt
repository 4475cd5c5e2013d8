/*
 * Holds precomputed pixel sizes for laying out a matrix table, with column widths summed into the
 * data width and each column's left offset.
 */
package com.fenbevio.terminal.share

internal class MatrixMetrics(
    val width: Int,
    val tableHeight: Int,
    val headHeight: Int,
    val rowHeights: List<Int>,
    val footHeight: Int,
    val lead: Int,
    val colWidths: List<Int>,
    val total: Int
) {
    /**
     * Example: widths 40, 60, 80 give 180 here, while leftOf(2) gives 100.
     */
    val dataWidth: Int = colWidths.sum()

    /** Verilen sütundan önceki sütun genişliklerinin toplamı. */
    fun leftOf(index: Int) = colWidths.take(index).sum()
}
