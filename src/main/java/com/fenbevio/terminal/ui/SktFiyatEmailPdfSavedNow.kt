/*
 * Passes the PDF bytes and file name to saveSktPdfDownloads and returns its Boolean.
 */
package com.fenbevio.terminal.ui

import android.content.Context

internal fun sktFiyatEmailPdfSavedNow(
    context: Context,
    bytes: ByteArray,
    name: String
): Boolean = saveSktPdfDownloads(context, bytes, name)
