package com.fenbevio.terminal.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * While the request runs, advance the busy step label every 3.5 s, stopping
 * at the last step. The label only changes while the AI is still busy.
 */
private suspend fun ProductViewModel.askAiTicker(
    start: Int, steps: List<String>,
) {
    var idx = start
    // Loops until cancelled; delay is the cancellation point.
    while (true) {
        delay(3_500)
        // Clamped so later ticks stay on the last step.
        idx = minOf(idx + 1, steps.lastIndex)
        _ui.update { if (it.aiBusy) it.copy(aiProgress = steps[idx]) else it }
    }
}
