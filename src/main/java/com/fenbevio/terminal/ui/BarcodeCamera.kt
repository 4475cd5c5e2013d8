/*
 * Scans barcodes using CameraX for frames and ML Kit for decoding. BarcodeScanDialog reads a code
 * from the camera or from a gallery photo. One BarcodeCamera overload scans continuously with a
 * per-code cooldown; the other takes a single scan, stops on pause or timeout, and can set torch
 * and zoom. Both go through CameraPermitted and then CameraScanner, which creates an ML Kit
 * client, a one-thread analysis executor and the camera provider future for each lifecycle owner.
 * bindBarcodeScanner, analyzeBarcodeFrame and handleBarcodeResults share state only through the
 * atomics created there: closed, analyzing, handled, lastBarcode and lastScanTime.
 */
package com.fenbevio.terminal.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.delay

/** Barkod okutma penceresi: kamera ya da galeriden seçilen fotoğraf; okunan kod onScanned'e gider. */
@Composable
fun BarcodeScanDialog(onClose: () -> Unit, onScanned: (String) -> Unit) {
    val context = LocalContext.current
    // Starts with the show-the-camera hint; scanPhoto overwrites it with a failure message when a
    // photo yields no code.
    val status = remember { mutableStateOf("Barkodu kameraya gösterin") }
    val scanner = remember { BarcodeScanning.getClient() }
    DisposableEffect(scanner) { BarcodeScannerDisposable(scanner) }
    // A cancelled pick returns a null uri, which is ignored and leaves the status unchanged.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scanPhoto(context, scanner, uri, status, onScanned)
    }
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(16.dp), color = FenbevioColors.surface) {
            BarcodeScanDialogContent(onResult = onScanned, gallery = gallery, onDismiss = onClose, status = status)
        }
    }
}

/**
 * Both failure paths end in a status message rather than an exception: opening the file is wrapped
 * in runCatching, and decoding reports through ML Kit's listeners, which fire after this call
 * returns.
 */
private fun scanPhoto(context: Context, scanner: BarcodeScanner, uri: Uri, status: MutableState<String>, onScanned: (String) -> Unit) {
    runCatching { InputImage.fromFilePath(context, uri) }
        .onFailure { status.value = "Fotoğraf açılamadı" }
        .onSuccess { image ->
            scanner.process(image)
                .addOnSuccessListener { codes ->
                    val code = codes.firstNotNullOfOrNull { it.rawValue?.trim()?.takeIf(String::isNotEmpty) }
                    // The code is the first raw value that is non-blank after trimming, so [null,
                    // "  ", " 869 "] gives "869".
                    if (code != null) onScanned(code) else status.value = "Fotoğrafta barkod bulunamadı"
                }
                .addOnFailureListener { status.value = "Fotoğraftan barkod okunamadı" }
        }
}

/** Sürekli okutma: kamera açık kalır, aynı kod cooldownMillis içinde bir kez verilir. */
@Composable
fun BarcodeCamera(onScanned: (String) -> Unit, enabled: Boolean, height: Dp, cooldownMillis: Long) {
    val modifier = Modifier.fillMaxWidth().height(height)
    // When enabled is false nothing is composed, so no camera is bound; multipleBarcodes true
    // keeps scanning after a hit, with repeats of one code held back for cooldownMillis.
    if (enabled) CameraPermitted(modifier) { CameraScanner(onScanned, modifier, multipleBarcodes = true, debounceMs = cooldownMillis) }
}

/** Tek okutma: ilk okunan kod verilir; paused ya da timeoutMillis dolunca kamera kapanır. */
@Composable
fun BarcodeCamera(
    onResult: (String) -> Unit,
    modifier: Modifier = Modifier,
    torchEnabled: Boolean = false,
    zoom: Float = 1f,
    timeoutMillis: Long = 0L,
    paused: Boolean = false,
) {
    // Once the timeout fires, timedOut stays true while this composable is remembered; a new
    // timeoutMillis restarts the delay but does not clear the flag.
    var timedOut by remember { mutableStateOf(false) }
    if (timeoutMillis > 0) LaunchedEffect(timeoutMillis) { delay(timeoutMillis); timedOut = true }
    // Returning before CameraScanner is composed removes it from composition, which disposes its
    // DisposableEffect.
    if (paused || timedOut) {
        CameraNote(modifier.aspectRatio(4f / 3f), if (timedOut) "Süre doldu" else "Kamera durdu")
        return
    }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    CameraPermitted(modifier.aspectRatio(4f / 3f)) {
        CameraScanner(onResult, modifier.aspectRatio(4f / 3f), multipleBarcodes = false, debounceMs = 1500L)
        // Re-runs on each torch or zoom change and applies both to the back camera bound for this
        // lifecycle owner.
        LaunchedEffect(torchEnabled, zoom) {
            // No use cases: bindToLifecycle only hands back the camera that the scanner has bound.
            ProcessCameraProvider.getInstance(context).get()
                .bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA)
                .cameraControl.run { enableTorch(torchEnabled); setZoomRatio(zoom) }
        }
    }
}

/** Kamera izni yoksa istenir; verilince [content] açılır, verilmezse önizlemenin yerinde bunu söyleyen bir satır durur. */
@Composable
private fun CameraPermitted(modifier: Modifier, content: @Composable () -> Unit) {
    val context = LocalContext.current
    // null until the user answers the request.
    var granted by remember { mutableStateOf((ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED).takeIf { it }) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    // Keyed on Unit, so the request is launched once when this enters composition, and only while
    // the answer is unknown.
    LaunchedEffect(Unit) { if (granted == null) permission.launch(Manifest.permission.CAMERA) }
    if (granted == true) content() else if (granted == false) CameraNote(modifier, "Kamera izni verilmedi")
}

@Composable
private fun CameraNote(modifier: Modifier, text: String) {
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(FenbevioColors.ink), contentAlignment = Alignment.Center) {
        Text(text, color = Color.White)
    }
}

@Composable
private fun CameraScanner(onResult: (String) -> Unit, modifier: Modifier, multipleBarcodes: Boolean, debounceMs: Long) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The analysis path outlives recompositions, so it reads the newest onResult through this
    // state instead of keeping the first one.
    val latestOnResult = rememberUpdatedState(onResult)
    val previewView = remember { PreviewView(context) }
    AndroidView(factory = { previewView }, modifier = modifier.clip(RoundedCornerShape(12.dp)))
    // Keyed on the lifecycle owner, so a new owner gets a fresh scanner, executor, provider future
    // and set of flags.
    DisposableEffect(lifecycleOwner) {
        val scanner = BarcodeScanning.getClient()
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val cameraFuture = ProcessCameraProvider.getInstance(context)
        // closed goes both to the bind listener and to the value returned for disposal; the
        // functions below check it before binding, analyzing and delivering.
        val closed = AtomicBoolean(false)
        // The listener runs on the main executor once the provider future completes; the flags
        // start as not analyzing, not handled, no last code and a last time of 0.
        cameraFuture.addListener(
            BarcodeScannerBinder(
                AtomicBoolean(false), this, cameraFuture, analysisExecutor, lifecycleOwner, previewView, multipleBarcodes,
                closed, scanner, AtomicBoolean(false), AtomicReference(null), AtomicLong(0L), debounceMs,
                ContextCompat.getMainExecutor(context), context, latestOnResult,
            ),
            ContextCompat.getMainExecutor(context),
        )
        CameraPreviewDisposable(closed, this, analysisExecutor, cameraFuture, scanner)
    }
}

/** Kamera hazır olunca önizleme ve kare analizi bağlanır; bu arada ekran kapandıysa tarayıcı kapatılır. */
internal fun bindBarcodeScanner(
    analyzing: AtomicBoolean, scope: DisposableEffectScope, cameraFuture: ListenableFuture<ProcessCameraProvider>,
    analysisExecutor: ExecutorService, lifecycleOwner: LifecycleOwner, previewView: PreviewView,
    multipleBarcodes: Boolean, closed: AtomicBoolean, barcodeScanner: BarcodeScanner, handled: AtomicBoolean,
    lastBarcode: AtomicReference<String?>, lastScanTime: AtomicLong, debounceMs: Long, executor: Executor,
    context: Context, latestOnResult: State<(String) -> Unit>,
) {
    // If closed was set before the provider was ready, the scanner client is closed and nothing is
    // bound.
    if (closed.get()) {
        barcodeScanner.close()
        return
    }
    val provider = cameraFuture.get()
    val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
    // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed instead of
    // queueing them.
    val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
    analysis.setAnalyzer(
        analysisExecutor,
        BarcodeFrameAnalyzer(analyzing, multipleBarcodes, closed, barcodeScanner, scope, handled, lastBarcode, lastScanTime, debounceMs, executor, context, latestOnResult),
    )
    // unbindAll clears earlier use cases on the provider first, so only this preview and this
    // analysis stay bound to the back camera.
    provider.unbindAll()
    provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
}

/** Bir kareyi ML Kit'e verir; önceki kare bitmeden gelen kare atlanır. Kare her yolda kapatılır. */
@OptIn(ExperimentalGetImage::class)
internal fun analyzeBarcodeFrame(
    analyzing: AtomicBoolean, multipleBarcodes: Boolean, closed: AtomicBoolean, barcodeScanner: BarcodeScanner,
    scope: DisposableEffectScope, handled: AtomicBoolean, lastBarcode: AtomicReference<String?>, lastScanTime: AtomicLong,
    debounceMs: Long, executor: Executor, context: Context, latestOnResult: State<(String) -> Unit>, imageProxy: ImageProxy,
) {
    val media = imageProxy.image
    // The cheap checks run first and compareAndSet runs last, so analyzing is claimed only for a
    // frame that will be processed; every skipped frame is closed here so CameraX can deliver the
    // next one.
    if (media == null || closed.get() || (!multipleBarcodes && handled.get()) || !analyzing.compareAndSet(false, true)) {
        imageProxy.close()
        return
    }
    // Results are handled on executor; completion, after success or failure, closes the frame and
    // frees analyzing for the next one.
    barcodeScanner.process(InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees))
        .addOnSuccessListener(executor) { barcodes ->
            BarcodeResultHandler(scope, analyzing, lastBarcode, lastScanTime, multipleBarcodes, debounceMs, executor, closed, handled, context, latestOnResult)(barcodes)
        }
        .addOnCompleteListener(executor) {
            imageProxy.close()
            analyzing.set(false)
        }
}

/** Okunan ilk kodu verir; aynı kod debounceMs içinde yeniden verilmez, tek okutmada yalnız bir kez verilir. */
internal fun handleBarcodeResults(
    scope: DisposableEffectScope, analyzing: AtomicBoolean, lastBarcode: AtomicReference<String?>, lastScanTime: AtomicLong,
    multipleBarcodes: Boolean, debounceMs: Long, executor: Executor, closed: AtomicBoolean, handled: AtomicBoolean,
    context: Context, latestOnResult: State<(String) -> Unit>, barcodes: List<Barcode>,
) {
    val code = barcodes.firstNotNullOfOrNull { it.rawValue?.trim()?.takeIf(String::isNotEmpty) } ?: return
    val now = SystemClock.elapsedRealtime()
    // With debounceMs 1500, a code delivered at 1000 ms is ignored again at 2200 ms but delivered
    // at 2600 ms; lastScanTime moves only on delivery, so a code held in view repeats at most once
    // per debounceMs.
    if (closed.get() || (code == lastBarcode.get() && now - lastScanTime.get() < debounceMs)) return
    // In single-scan mode, compareAndSet lets only the first result through, even if two results
    // race.
    if (!multipleBarcodes && !handled.compareAndSet(false, true)) return
    lastBarcode.set(code)
    lastScanTime.set(now)
    ScanSounds.play(context, ScanCue.SCAN)
    // The sound plays at once, but delivery is posted and checks closed again, so a screen closed
    // in between gets no callback.
    executor.execute { if (!closed.get()) latestOnResult.value(code) }
}
