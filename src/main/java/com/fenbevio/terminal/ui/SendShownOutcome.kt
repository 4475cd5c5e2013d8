/*
 * Passes werks and clean unchanged to pushPortalCodes and returns its outcome.
 */
package com.fenbevio.terminal.ui

internal suspend fun EtiketViewModel.sendShownOutcome(
    werks: String,
    clean: List<String>,
): EtiketViewModel.PortalOutcome = pushPortalCodes(werks, clean)
