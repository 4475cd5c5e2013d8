/*
 * Immutable record of one label entry: a page number, six text fields and two boolean flags.
 */
package com.fenbevio.terminal.net

data class EtiketLabelRow(
    val page: Int,
    val color: String,
    val type: String,
    val brand: String,
    val product: String,
    val price: String,
    val code: String,
    val isManav: Boolean,
    val isZeroPrice: Boolean,
)
