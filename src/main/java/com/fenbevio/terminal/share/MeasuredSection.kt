/*
 * Bundles a section's measured name lines, meta line and rows with its total height.
 */
package com.fenbevio.terminal.share

internal class MeasuredSection(
    val nameLines: List<DrawnLine>,
    val meta: DrawnLine,
    val rows: List<MeasuredRow>,
    val height: Int,
)
