/*
 * Holds one row after measuring: an optional photo, its text lines, quantity strings with their
 * paints, the text start offset and pixel height.
 */
package com.fenbevio.terminal.share

import android.graphics.Bitmap
import android.graphics.Paint

internal class MeasuredRow(
    val photo: Bitmap?,
    val lines: List<DrawnLine>,
    val qtyLabel: String,
    val qtyText: String,
    val qtyLabelPaint: Paint,
    val qtyPaint: Paint,
    val textLeft: Float,
    val height: Int,
)
