/*
 * Pairs a list of integer indexes with a list of ranges; nothing checks that their sizes or values
 * agree.
 */
package com.fenbevio.terminal.share

data class BoundOrder(
    val indexes: List<Int>,
    val spans: List<IntRange>
)
