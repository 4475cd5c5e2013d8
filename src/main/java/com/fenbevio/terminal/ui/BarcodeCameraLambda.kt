package com.fenbevio.terminal.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Composable body that forwards its captured values, plus changed and defaultMask, to
 * barcodeCameraContent.
 */
class BarcodeCameraLambda(
    private val onResult: (String) -> Unit,
    private val modifier: Modifier,
    private val torchEnabled: Boolean,
    private val zoom: Float,
    private val timeoutMillis: Long,
    private val paused: Boolean,
    private val changed: Int,
    private val defaultMask: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) {
        barcodeCameraContent(onResult, modifier, torchEnabled, zoom, timeoutMillis, paused, changed, defaultMask, composer, force)
    }
}
