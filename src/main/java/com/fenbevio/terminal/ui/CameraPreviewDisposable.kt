/*
 * Tears down camera barcode scanning when its Compose effect is disposed, in a fixed order: set
 * the flag, unbind the camera, shut down the executor, close the scanner. Errors from unbinding
 * and closing are swallowed so the later steps still run.
 */
package com.fenbevio.terminal.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

class CameraPreviewDisposable(
    private val disposed: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val analysisExecutor: ExecutorService,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val scanner: BarcodeScanner
) : DisposableEffectResult {
    override fun dispose() {
        // Set first so any holder of this shared flag sees disposal before the camera and executor
        // go away.
        disposed.set(true)
        scope.run {
            @Suppress("SwallowedException")
            try {
                // A provider that is still pending is left alone, because get() would otherwise
                // block until it resolves.
                if (cameraProviderFuture.isDone) {
                    cameraProviderFuture.get().unbindAll()
                }
            } catch (e: Throwable) {
                // Intentionally ignored
            }
        }
        analysisExecutor.shutdown()
        @Suppress("SwallowedException")
        try {
            scanner.close()
        } catch (e: Throwable) {
            // Intentionally ignored
        }
    }
}
