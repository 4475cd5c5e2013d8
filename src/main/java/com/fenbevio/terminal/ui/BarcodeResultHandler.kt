/*
 * Wraps shared scanning state as a function of a barcode list, so an instance can be passed
 * wherever a (List<Barcode>) -> Unit callback is expected. Each call forwards the list and every
 * captured value to handleBarcodeResults, and the atomics stay shared by reference with other
 * holders.
 */
package com.fenbevio.terminal.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import com.google.mlkit.vision.barcode.common.Barcode
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

class BarcodeResultHandler(
    private val scope: DisposableEffectScope,
    private val analyzing: AtomicBoolean,
    private val lastBarcode: AtomicReference<String?>,
    private val lastScanTime: AtomicLong,
    private val multipleBarcodes: Boolean,
    private val debounceMs: Long,
    private val executor: Executor,
    private val closed: AtomicBoolean,
    private val handled: AtomicBoolean,
    private val context: Context,
    private val latestOnResult: State<(String) -> Unit>,
) : (List<Barcode>) -> Unit {
    override fun invoke(barcodes: List<Barcode>) {
        // The argument order differs from the frame analyzer's call and must match the
        // handleBarcodeResults parameter list.
        handleBarcodeResults(scope, analyzing, lastBarcode, lastScanTime, multipleBarcodes, debounceMs, executor, closed, handled, context, latestOnResult, barcodes)
    }
}
