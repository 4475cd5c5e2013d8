/*
 * Runs pushPortal inside runCatching, so a thrown exception becomes a failed Result.
 */
package com.fenbevio.terminal.ui

import com.fenbevio.terminal.model.LabelList

internal suspend fun EtiketViewModel.pushPortalResult(
    werks: String,
    list: LabelList,
): Result<EtiketViewModel.PortalOutcome> = runCatching { pushPortal(werks, list) }
