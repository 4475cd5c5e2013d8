/*
 * Turns shared scanning state into a CameraX ImageAnalysis.Analyzer. Each frame CameraX delivers
 * is passed to analyzeBarcodeFrame along with every constructor value. The atomics are held by
 * reference, so any flag or debounce change made there is seen by every other holder of the same
 * instances.
 */
package com.fenbevio.terminal.ui

import android.content.Context
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class BarcodeFrameAnalyzer(
    private val analyzing: AtomicBoolean,
    private val multipleBarcodes: Boolean,
    private val closed: AtomicBoolean,
    private val barcodeScanner: BarcodeScanner,
    private val scope: DisposableEffectScope,
    private val handled: AtomicBoolean,
    private val lastBarcode: AtomicReference<String?>,
    private val lastScanTime: AtomicLong,
    private val debounceMs: Long,
    private val executor: Executor,
    private val context: Context,
    private val latestOnResult: State<(String) -> Unit>,
) : ImageAnalysis.Analyzer {
    /**
     * The proxy is not closed here, so closing it is left to analyzeBarcodeFrame; CameraX holds
     * back further frames until it is closed.
     */
    override fun analyze(imageProxy: ImageProxy) {
        analyzeBarcodeFrame(analyzing, multipleBarcodes, closed, barcodeScanner, scope, handled, lastBarcode, lastScanTime, debounceMs, executor, context, latestOnResult, imageProxy)
    }
}
