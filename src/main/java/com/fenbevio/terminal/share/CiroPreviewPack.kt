/*
 * Groups CiroShareRow rows with note and caption strings into one value with value-based equality.
 */
package com.fenbevio.terminal.share

data class CiroPreviewPack(
    val rows: List<CiroShareRow>,
    val note: String,
    val caption: String
)
