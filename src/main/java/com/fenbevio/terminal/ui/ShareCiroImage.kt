package com.fenbevio.terminal.ui

import android.content.Context
import com.fenbevio.terminal.share.CiroShareRow
import com.fenbevio.terminal.share.renderCiroSharePng
import java.io.File

/**
 * Render the share PNG, or null if rendering fails.
 */
internal suspend fun shareCiroImage(context: Context, source: List<CiroShareRow>): File? = runCatching {
    // runCatching catches every Throwable, so cancellation also yields null.
    renderCiroSharePng(context, source, "ciro-rapor.png")
}.getOrNull()
