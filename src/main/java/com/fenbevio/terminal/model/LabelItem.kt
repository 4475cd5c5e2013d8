/*
 * One label entry: qty defaults to one, image and prices to null, scan fields zero.
 */
package com.fenbevio.terminal.model

data class LabelItem(
    val code: String,
    val name: String,
    val barcode: String,
    val qty: Int = 1,
    val imageUrl: String? = null,
    val systemPrice: Double? = null,
    val labelPrice: Double? = null,
    val scannedAt: Long = 0L,
    val scanNo: Int = 0
)
