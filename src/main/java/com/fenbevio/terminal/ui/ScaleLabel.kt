/*
 * Splits a scale label code into a 4-character prefix, a 7-character inner code and a trailing
 * price, and compares prices at two decimals.
 */
package com.fenbevio.terminal.ui

import java.util.Locale

/**
 * Tartı etiketi ayrıştırma.
 */
object ScaleLabel {
    data class Parsed(
        val werksPrefix: String,
        val innerCode: String,
        val labelPrice: Double,
    )

    fun parse(raw: String): Parsed? {
        val code = raw.trim()
        /**
         * The code needs at least 15 characters, so the price part from index 11 has at least 4.
         */
        if (code.length < 15) return null
        val price = parsePrice(code.substring(11)) ?: return null
        return Parsed(
            werksPrefix = code.substring(0, 4),
            innerCode = code.substring(4, 11),
            labelPrice = price,
        )
    }

    fun parsePrice(fragment: String): Double? =
        fragment.trim().replace(',', '.').toDoubleOrNull()

    /**
     * Prices match when they are exactly equal or when both round to the same two-decimal text,
     * e.g. 1.499 and 1.50.
     */
    fun pricesMatch(labelPrice: Double, systemPrice: Double): Boolean =
        labelPrice == systemPrice ||
            String.format(Locale.US, "%.2f", labelPrice) ==
            String.format(Locale.US, "%.2f", systemPrice)
}

/**
 * Null or blank input gives an empty string, and an all-zero value keeps one zero: "000" → "0",
 * "0012" → "12".
 */
fun stripLeadingZeros(raw: String?): String {
    val trimmed = raw.orEmpty().trim()
    if (trimmed.isEmpty()) return ""
    return trimmed
        .dropWhile { it == '0' }
        .ifEmpty { "0" }
}
