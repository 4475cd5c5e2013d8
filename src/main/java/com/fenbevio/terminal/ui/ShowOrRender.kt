package com.fenbevio.terminal.ui

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

/**
 * Load a matrix bundle on the IO dispatcher and publish its share preview.
 *
 * While [quiet] is false a loading preview is shown first. When loading fails
 * in quiet mode, an already rendered preview is kept; otherwise an error
 * preview is published.
 */
internal suspend fun showOrRender(
    model: ReportViewModel,
    quiet: Boolean,
    store: (MatrixBundle) -> Unit,
    accept: () -> Boolean,
    kind: String,
    load: suspend () -> MatrixBundle,
) {
    if (!quiet) model._ui.update { state ->
        state.copy(sharePreview = SharePreviewState(
            busy = true,
            key = "${kind}-${model.pendingAxis.name}",
        ))
    }
    val bundleResult = withContext(Dispatchers.IO) { loadShowOrRenderResult(load) }
    val thrown = bundleResult.exceptionOrNull()
    // runCatching also captures cancellation; rethrowing it stops the coroutine instead of
    // publishing its message as an error preview.
    if (thrown is CancellationException) throw thrown
    val bundle = bundleResult.getOrNull()
    // The bundle is stored even when the preview is no longer accepted.
    bundle?.let(store)
    if (!accept()) return
    // The axis is read after loading, so the key matches the current axis.
    val axis = model.pendingAxis
    val requestKey = "${kind}-${axis.name}"
    model._ui.update { state ->
        val next = when {
            bundle != null -> bundle.image(axis).state(requestKey)
            // A failed quiet refresh keeps the preview that is already rendered.
            quiet && state.sharePreview.filePath != null -> state.sharePreview
            else -> SharePreviewState(
                error = thrown?.message ?: "Tablo görseli hazırlanamadı",
                key = requestKey,
            )
        }
        state.copy(sharePreview = next)
    }
}
