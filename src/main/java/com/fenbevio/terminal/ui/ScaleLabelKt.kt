@file:JvmName("ScaleLabelKt")

package com.fenbevio.terminal.ui

/**
 * Null or blank input gives "". An all-zero value keeps a single "0", e.g. "000" gives "0".
 */
fun stripLeadingZeros(raw: String?): String {
    val trimmed = raw.orEmpty().trim()
    if (trimmed.isEmpty()) return ""
    return trimmed
        .dropWhile { it == '0' }
        .ifEmpty { "0" }
}
