/*
 * Label chip holding a list of codes and a short flag.
 */
package com.fenbevio.terminal.ui

internal data class ExtraChip(
    val label: String,
    val codes: List<String>,
    val short: Boolean,
)
