/*
 * Builds PDF bytes for the email path by passing the rows, stamp and image flag unchanged to
 * sktPdf.
 */
package com.fenbevio.terminal.ui

import android.content.Context

import com.fenbevio.terminal.net.SktRow
import com.fenbevio.terminal.net.sktPdf

internal fun sktFiyatEmailPdfBytes(
    context: Context,
    rows: List<SktRow>,
    stamp: String,
    withImages: Boolean
): ByteArray = sktPdf(context, rows, stamp, withImages)
