package com.fenbevio.terminal.ui

import com.fenbevio.terminal.net.AiImage
import com.fenbevio.terminal.net.AiStep

/**
 * Issue one model attempt and return the parsed [AiStep].
 */
internal suspend fun ProductViewModel.askAiStep(
    message: String, images: List<AiImage>, passive: Boolean, round: Int,
): AiStep = aiApi.attempt(message, images, passive, round)
