package com.fenbevio.terminal.ui

/**
 * Run [load], capturing any failure in the returned result.
 */
internal suspend fun loadShowOrRenderResult(load: suspend () -> MatrixBundle): Result<MatrixBundle> =
    runCatching { load() }
