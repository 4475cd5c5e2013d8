package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.ProductPage

import java.util.concurrent.CancellationException

internal suspend fun sktFiyatSearchManualResult(
    model: SktFiyatViewModel,
    q: String,
    page: Int
): Result<ProductPage> {
    // Every other search failure comes back as a failed Result rather than throwing.
    val result = runCatching { model.api.search(q, false, page, false) }
    // Cancellation must propagate instead of being reported as a failed search
    result.onFailure { if (it is CancellationException) throw it }
    return result
}
