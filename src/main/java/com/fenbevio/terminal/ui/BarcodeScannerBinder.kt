package com.fenbevio.terminal.ui

import android.content.Context
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Runnable that forwards every captured value, unchanged, to bindBarcodeScanner. The atomics
 * are held by reference, so flags set while binding are seen by anything else holding the same
 * instances.
 */
class BarcodeScannerBinder(
    private val analyzing: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val cameraFuture: ListenableFuture<ProcessCameraProvider>,
    private val analysisExecutor: ExecutorService,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
    private val multipleBarcodes: Boolean,
    private val closed: AtomicBoolean,
    private val barcodeScanner: BarcodeScanner,
    private val handled: AtomicBoolean,
    private val lastBarcode: AtomicReference<String?>,
    private val lastScanTime: AtomicLong,
    private val debounceMs: Long,
    private val executor: Executor,
    private val context: Context,
    private val latestOnResult: State<(String) -> Unit>,
) : Runnable {
    /**
     * The argument order must match the bindBarcodeScanner parameter list.
     */
    override fun run() {
        bindBarcodeScanner(analyzing, scope, cameraFuture, analysisExecutor, lifecycleOwner, previewView, multipleBarcodes, closed, barcodeScanner, handled, lastBarcode, lastScanTime, debounceMs, executor, context, latestOnResult)
    }
}
