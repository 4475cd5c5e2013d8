/*
 * Closes the ML Kit barcode scanner when the Compose disposable effect that owns it is disposed.
 */
package com.fenbevio.terminal.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.mlkit.vision.barcode.BarcodeScanner

class BarcodeScannerDisposable(private val scanner: BarcodeScanner) : DisposableEffectResult {
    override fun dispose() {
        scanner.close()
    }
}
