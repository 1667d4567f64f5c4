/*
 * Shows a back-camera preview and saves one picture per tap to the file returned by outputFile.
 * The camera provider is obtained asynchronously, and Preview and the shared ImageCapture are
 * bound to this activity's lifecycle on the main executor; a binding failure is only logged.
 * Subclasses choose the destination by overriding outputFile and the next step by overriding
 * onPictureSaved, which here returns RESULT_OK and closes.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.ixravo.processingdoc.R
import com.telnolin.myutils.show.eLog
import com.telnolin.myutils.show.toast
import java.io.File

/**
 * Takes one picture. Here it replaces the file at the given path and returns RESULT_OK.
 */
open class CameraActivity(layout: Int = R.layout.activity_camera) : AppCompatActivity(layout) {
    companion object {
        private const val PATH_KEY = "path_k"
        /**
         * The caller reads the picture back from the path it passed; no data Intent is set on the
         * result.
         */
        fun getReplaceIntent(context: Context, path: String): Intent =
            Intent(context, CameraActivity::class.java).putExtra(PATH_KEY, path)
    }

    /**
     * Lazy so the same use case is bound in onCreate and used by the capture button;
     * minimise-latency mode favours capture speed over image quality.
     */
    private val imageCapture by lazy {
        ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
    }

    /**
     * Throws if the path extra is missing, for example when started without getReplaceIntent.
     */
    protected open fun outputFile() = File(intent.getStringExtra(PATH_KEY)!!)

    protected open fun onPictureSaved(file: File) {
        setResult(RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = Preview.Builder().build()
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            try {
                val selector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
                // Binding both use cases in one call ties the camera to this activity's lifecycle,
                // so it stops when the activity does.
                future.get().bindToLifecycle(this, selector, preview, imageCapture)
                preview.setSurfaceProvider(findViewById<PreviewView>(R.id.view_finder).surfaceProvider)
            } catch (e: Exception) {
                eLog(e.stackTraceToString())
            }
        }, ContextCompat.getMainExecutor(this))
        findViewById<View>(R.id.closeTake).setOnClickListener { finish() }
        findViewById<View>(R.id.takeImage).setOnClickListener {
            // outputFile is read on each tap, so a subclass can give every capture a new path.
            val file = outputFile()
            imageCapture.takePicture(ImageCapture.OutputFileOptions.Builder(file).build(), ContextCompat.getMainExecutor(this),
                object : ImageCapture.OnImageSavedCallback {
                    // Both callbacks arrive on the main executor, so onPictureSaved can finish the
                    // activity directly. An error only shows a toast and leaves the screen open
                    // for another try.
                    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) = onPictureSaved(file)

                    override fun onError(exception: ImageCaptureException) = toast("拍摄失败,${exception.message}")
                })
        }
    }
}
