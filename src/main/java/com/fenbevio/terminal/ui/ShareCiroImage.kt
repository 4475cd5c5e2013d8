package com.fenbevio.terminal.ui

import android.content.Context
import com.fenbevio.terminal.share.CiroShareRow
import com.fenbevio.terminal.share.renderCiroSharePng
import java.io.File
import java.util.concurrent.CancellationException

/**
 * Render the share PNG, or null if rendering fails.
 */
internal suspend fun shareCiroImage(context: Context, source: List<CiroShareRow>): File? = runCatching {
    // Cancellation is thrown on, so a cancelled caller stops instead of going on without the image.
    renderCiroSharePng(context, source, "ciro-rapor.png")
}.onFailure { if (it is CancellationException) throw it }.getOrNull()
