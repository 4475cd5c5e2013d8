/*
 * Holds one product line of a store report: its code, barcode, name, quantity and unit, plus
 * pricing, VAT and promotion fields that are null unless given.
 */
package com.fenbevio.terminal.model

/**
 * The price fields are Doubles, but the two net totals are Strings, so they cannot be used in
 * arithmetic as they are.
 */
data class ReportProduct(
    val code: String,
    val barcode: String,
    val name: String,
    val qty: Double,
    val price: Double?,
    val unit: String,
    val imageUrl: String? = null,
    val promoName: String? = null,
    val priceKdvsiz: Double? = null,   // unit price excl. VAT
    val vatPercent: Int? = null,
    val priceKdvli: Double? = null,    // VAT-inclusive price
    val netKdvHaric: String? = null,
    val kdvDahilNet: String? = null
)
