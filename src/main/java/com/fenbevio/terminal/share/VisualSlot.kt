/*
 * Pairs a list of member products with one quantity array.
 */
package com.fenbevio.terminal.share

internal class VisualSlot(
    val members: List<MatrixProduct>,
    val qty: DoubleArray,
)
