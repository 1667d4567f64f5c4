// Stand-in for CameraX core (androidx.camera.core, not served). A camera is a device and is not rebuilt: there is
// no camera here, so a bound Camera has no device (the torch does nothing) and takePicture reports an ImageCaptureException.
package androidx.camera.core

import android.net.Uri
import android.util.Size
import java.io.File
import java.util.concurrent.Executor

abstract class UseCase

class Camera internal constructor() {
    val cameraControl = CameraControl()
}

class CameraControl internal constructor() {
    /**
     * Returns Unit here, unlike CameraX, whose enableTorch returns a ListenableFuture.
     */
    fun enableTorch(torch: Boolean) {}
}

class CameraSelector private constructor(private val lensFacing: Int?) {
    class Builder {
        private var lensFacing: Int? = null

        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }

        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_BACK = 1
    }
}

class Preview private constructor() : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    interface SurfaceProvider

    class Builder {
        /**
         * Setters here ignore their arguments, unlike CameraX, which applies them to the built use
         * case; ImageCapture.Builder below does the same.
         */
        fun setTargetRotation(rotation: Int) = this

        fun setTargetResolution(resolution: Size) = this

        fun build() = Preview()
    }
}

class ImageCaptureException(message: String) : Exception(message)

class ImageCapture private constructor() : UseCase() {
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute { callback.onError(ImageCaptureException("No camera device")) }
    }

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    class OutputFileResults(val savedUri: Uri?)

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class Builder {
        fun setCaptureMode(captureMode: Int) = this

        fun setTargetResolution(resolution: Size) = this

        fun setTargetRotation(rotation: Int) = this

        fun build() = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
    }
}
