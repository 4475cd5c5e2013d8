/*
 * Pairs index positions with quantities; as a data class it compares qty by array reference.
 */
package com.fenbevio.terminal.share

internal data class QtySlot(
    val indexes: List<Int>,
    val qty: DoubleArray,
)
