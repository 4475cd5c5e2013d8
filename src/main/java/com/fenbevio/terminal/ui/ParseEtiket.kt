/*
 * Passes the PDF bytes and file name to a new EtiketAyiriciApi, with the application context, and
 * returns its result.
 */
package com.fenbevio.terminal.ui

import android.app.Application
import com.fenbevio.terminal.net.EtiketAyirResult
import com.fenbevio.terminal.net.EtiketAyiriciApi

internal suspend fun EtiketViewModel.parseEtiket(pdf: ByteArray, fileName: String): EtiketAyirResult =
    EtiketAyiriciApi().parse(pdf, fileName, getApplication<Application>())
