/*
 * Pairs the two prepared matrix images and returns the one for a requested axis.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.share.MatrixAxis

internal data class MatrixBundle(
    val stores: PreparedImage,
    val products: PreparedImage,
) {
    fun image(axis: MatrixAxis): PreparedImage = when (axis) {
        MatrixAxis.STORES_ON_TOP -> stores
        MatrixAxis.PRODUCTS_ON_TOP -> products
    }
}
