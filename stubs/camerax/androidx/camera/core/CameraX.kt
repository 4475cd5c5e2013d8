// Stand-in for androidx.camera.core (CameraX), which the Maven registry here does not serve.
// The camera is a device: this stand-in only lets the app's camera code compile and run
// under Robolectric. It delivers no frames, and the torch and zoom controls do nothing.
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val imageInfo: ImageInfo
    @ExperimentalGetImage
    val image: Image?
    override fun close()
}

abstract class UseCase

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = analyzer
    }

    fun clearAnalyzer() {
        analyzer = null
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this
        fun build(): ImageAnalysis = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build(): Preview = Preview()
    }
}

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class CameraControl internal constructor() {
    fun enableTorch(torch: Boolean) {}
    fun setZoomRatio(ratio: Float) {}
}

class Camera internal constructor() {
    val cameraControl = CameraControl()
}
