/*
 * Drives a Camera2 device to show a live preview on the given TextureView and to save still JPEG
 * pictures to the app's external cache. As a lifecycle observer it starts a handler thread in
 * onResume, then opens the camera either at once or when the texture becomes available. openCamera
 * picks a preview size, builds a JPEG ImageReader of that size and opens the first listed camera.
 * Once the device opens, a session is created over the texture surface and the reader surface, and
 * sessionCallback starts a repeating preview request. captureStillPicture stops that request,
 * captures into the reader and then rebuilds the session, while the reader listener hands the
 * bytes to saveImage on the handler thread. A single-permit semaphore orders opening against
 * closing, and onPause closes the camera before the thread is stopped.
 */
package com.telnolin.myutils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Context.CAMERA_SERVICE
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView

import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.toast

import java.io.File
import java.io.FileOutputStream

import kotlin.math.abs

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * 用于预览和保存图片
 */
class Camera2Wrap(private val context: Context, private val mTextureView: TextureView) :
    DefaultLifecycleObserver {

    /**
     * Created in onResume; openCamera, the reader listener and the capture calls use its handler,
     * so none of them may run before onResume.
     */
    private lateinit var backgroundThread: HandlerThread
    private lateinit var backgroundHandler: Handler
    /**
     * Set while a still capture is in flight so a second captureStillPicture call returns early;
     * cleared by the capture callback or on CameraAccessException.
     */
    private var mCapturing = false
    /**
     * Holds one permit: openCamera takes it without waiting and gives it back once the open
     * succeeds, fails or is refused, while closeCamera suspends until it can take it, so a close
     * never overlaps an open still in progress.
     */
    private val cameraOpenCloseLock: Semaphore by lazy { Semaphore(1) }
    private var mCameraDevice: CameraDevice? = null
    private var mPreviewSession: CameraCaptureSession? = null
    private var mPreviewBuilder: CaptureRequest.Builder? = null
    private var mJpegImageReader: ImageReader? = null
    private var mJpegCaptureWidth: Int = 0
    private var mJpegCaptureHeight: Int = 0
    private lateinit var mCameraCharacteristics: CameraCharacteristics
    private var mPreviewSize: Size? = null
    /**
     * Texture-backed preview output, rebuilt in onOpened and startPreview and read by
     * sessionCallback when it targets the preview request.
     */
    private lateinit var surface: Surface

    fun checkPermission() =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    @SuppressLint("MissingPermission")
    fun openCamera(width: Int, height: Int) {
        if (!checkPermission()) return
        // Returns at once if an open or a close already holds the permit, so a repeated call while
        // the camera is opening is dropped.
        if (!cameraOpenCloseLock.tryAcquire())
            return
        val cameraManager = context.getSystemService(CAMERA_SERVICE) as CameraManager
        val cameraId = cameraManager.cameraIdList.first()
        mCameraCharacteristics =
            cameraManager.getCameraCharacteristics(cameraId)
        val scaleMap = mCameraCharacteristics.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        ) ?: run {
            context.toast("没有可用的大小")
            cameraOpenCloseLock.release()
            return
        }
        // The view is always treated as portrait here, so its width and height are swapped before
        // being matched against the camera sizes.
        mPreviewSize = getCloselyPreSize(
            true, width, height,
            scaleMap.getOutputSizes(SurfaceTexture::class.java)
        ) ?: scaleMap.getOutputSizes(SurfaceTexture::class.java).maxByOrNull { it.width * it.height }
        // If no size strictly exceeds the request in both dimensions, the largest size is taken.
        // With no size at all the camera is not opened and the permit is given back.
        if (mPreviewSize == null) cameraOpenCloseLock.release()
        mPreviewSize?.let {
            // The reader is built before opening because onOpened lists its surface among the
            // session outputs.
            initJpegImageReader(it.width, it.height)
            // With a null handler the state callbacks run on the looper of the calling thread, not
            // on the background thread.
            try { cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {//打开相机成功
                    // Releasing here lets a pending closeCamera go ahead and close this device.
                    cameraOpenCloseLock.release()
                    mCameraDevice = camera
                    val surfaceTexture = mTextureView.surfaceTexture
                    mPreviewSize?.let {
                        surfaceTexture?.setDefaultBufferSize(it.width, it.height)
                    }
                    surface = Surface(surfaceTexture)
                    mCameraDevice?.createCaptureSession(
                        listOf(surface, mJpegImageReader?.surface), sessionCallback, backgroundHandler
                    )
                }

                override fun onDisconnected(camera: CameraDevice) {//camera断开连接
                    cameraOpenCloseLock.release()
                    camera.close()
                }

                override fun onError(camera: CameraDevice, error: Int) {//打开camera时发生了错误
                    cameraOpenCloseLock.release()
                    camera.close()
                }

            }, null) } catch (e: CameraAccessException) {
                cameraOpenCloseLock.release()
            }
        }
    }

    /** 打开相机后创建CaptureSession */
    private val sessionCallback = object : CameraCaptureSession.StateCallback() {
        override fun onConfigureFailed(session: CameraCaptureSession) {//创建 session 失败

        }

        // Each new session, including the one startPreview makes after a still capture, lands here
        // and restarts the repeating preview.
        override fun onConfigured(session: CameraCaptureSession) {//创建 session 成功
            mPreviewSession = session
            val builder =
                mCameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            // Only the texture surface is targeted, so the JPEG reader gets frames only from the
            // still request.
            builder?.addTarget(surface)
            builder?.set(
                CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
            )
            val captureRequest = builder?.build()
            captureRequest?.let {
                //发送预览数据
                session.setRepeatingRequest(it, null, backgroundHandler)
            }
        }
    }

    private val mSurfaceTextureListener = object : TextureView.SurfaceTextureListener {
        override fun onSurfaceTextureSizeChanged(
            surface: SurfaceTexture,
            width: Int,
            height: Int
        ) {

        }

        //在 surface 销毁前回调，返回 true 表示由系统释放，返回 false 表示由调用方自己释放
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
            return true
        }

        //在 surface 创建之后调用，这里可以打开 Camera
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
        }

        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

        }
    }

    private val mJpegImageAvailableListener =
        ImageReader.OnImageAvailableListener { reader ->
            val acquireLatestImage = reader.acquireLatestImage() ?: return@OnImageAvailableListener
            // A JPEG image carries its whole compressed file in a single plane.
            val jpegByteBuffer = acquireLatestImage.planes[0].buffer
            // The bytes are copied out because the buffer belongs to the image, which is closed
            // before the posted save runs.
            val jpegByteArray = ByteArray(jpegByteBuffer.remaining())
            jpegByteBuffer.get(jpegByteArray)
            backgroundHandler.post {
                saveImage(jpegByteArray, mJpegCaptureWidth, mJpegCaptureHeight)
            }
            acquireLatestImage.close()
        }

    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("相机线程")
        backgroundThread.start()
        backgroundHandler = Handler(backgroundThread.looper)
    }

    private fun stopBackgroundThread() {
        // quitSafely lets messages already queued, such as a pending saveImage, finish before the
        // looper stops, and join waits for that.
        backgroundThread.quitSafely()
        try {
            backgroundThread.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        startBackgroundThread()
        if (mTextureView.isAvailable) {
            //TextureView 已可用，直接打开相机
            openCamera(mTextureView.width, mTextureView.height)
        } else {
            //等 surface 可用后再打开相机
            mTextureView.surfaceTextureListener = mSurfaceTextureListener
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // closeCamera suspends, so it runs in a coroutine, and the thread is stopped only after
        // the camera is closed.
        owner.lifecycleScope.launch {
            closeCamera()
            stopBackgroundThread()
        }
    }

    private suspend fun closeCamera() {
        try {
            // Suspends while openCamera holds the permit, so a device still being opened is closed
            // only after onOpened has stored it.
            cameraOpenCloseLock.acquire()
            try {
                mPreviewSession?.close()
                mCameraDevice?.close()
            } catch (e: Exception) {
                iLog("关闭相机时异常")
            }
        } catch (e: Exception) {
            iLog("关闭相机时异常")
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    private fun initJpegImageReader(width: Int, height: Int) {
        val map = mCameraCharacteristics.get(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        ) ?: return
        // The reader takes the preview size, so saved pictures match the preview dimensions, for
        // example 1920x1080.
        val largest = mPreviewSize ?: return
        mJpegCaptureWidth = largest.width
        mJpegCaptureHeight = largest.height
        // Any earlier reader is closed before a reopen replaces it.
        mJpegImageReader?.close()
        mJpegImageReader = ImageReader.newInstance(
            largest.width, largest.height,
            ImageFormat.JPEG, 2
        ).apply {
            setOnImageAvailableListener(
                mJpegImageAvailableListener,
                backgroundHandler
            )
        }
    }

    companion object {
        fun getCloselyPreSize(
            isPortrait: Boolean,
            surfaceWidth: Int,
            surfaceHeight: Int,
            preSizeList: Array<Size>
        ): Size? {
            var reqTmpWidth: Int
            var reqTmpHeight: Int
            // In portrait the requested dimensions are swapped, so a 1080x1920 view is matched as
            // 1920x1080.
            if (isPortrait) {
                reqTmpWidth = surfaceHeight
                reqTmpHeight = surfaceWidth
            } else {
                reqTmpWidth = surfaceWidth
                reqTmpHeight = surfaceHeight
            }
            // An exact match wins outright.
            for (size in preSizeList) {
                if (size.width == reqTmpWidth && size.height == reqTmpHeight) {
                    return size
                }
            }
            var best: Size? = null
            val ratio = reqTmpWidth.toFloat() / reqTmpHeight
            var minR = Float.MAX_VALUE
            // Otherwise only sizes strictly larger in both dimensions qualify, and the one whose
            // aspect ratio is closest to the request is kept, the earlier one on a tie. For a
            // 1920x1080 request (ratio 1.78), 2560x1440 (difference near 0) beats 3264x2448 (ratio
            // 1.33, difference 0.44), and 1280x720 is skipped as too small.
            for (size in preSizeList) {
                val tmpRatio = abs(ratio - size.width.toFloat() / size.height)

                if (size.width > reqTmpWidth && size.height > reqTmpHeight && tmpRatio < minR) {
                    minR = tmpRatio
                    best = size
                }
            }
            // Null when no size is larger, which openCamera then handles.
            return best
        }
    }

    private fun saveImage(byteArray: ByteArray, w: Int, h: Int) {
        iLog("保存图片")
        // The JPEG is decoded and re-encoded at quality 100, and each call overwrites the same
        // file named temp in the external cache directory.
        val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        FileOutputStream(File(context.externalCacheDir, "temp")).use {
            bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                100,
                it
            )
        }
    }

    fun captureStillPicture() {
        try {
            val device = mCameraDevice ?: return
            // Nothing is captured before the preview session exists or while an earlier capture is
            // still pending.
            if (mCapturing || mPreviewSession == null)
                return
            mCapturing = true
            mPreviewBuilder = device.createCaptureRequest(
                CameraDevice.TEMPLATE_STILL_CAPTURE
            )
            mJpegImageReader?.let { mPreviewBuilder?.addTarget(it.surface) }

            // The picture is turned by the sensor's orientation, so a portrait shot is upright.
            mPreviewBuilder?.set(CaptureRequest.JPEG_ORIENTATION, mCameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0)
            val stillCaptureCallback: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
                // Both outcomes rebuild the preview session and only then allow the next capture.
                override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
                    startPreview()
                    mCapturing = false
                }

                override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
                    startPreview()
                    mCapturing = false
                }
            }
            // Tell mPreviewSession to stop what it's doing and capture a still picture.
            // This callback will be called once the picture has actually been taken.
            // Stop preview
            mPreviewSession?.stopRepeating()
            // abortCaptures drops in-flight preview requests so the still request is not queued
            // behind them.
            mPreviewSession?.abortCaptures()
            // Capture a still picture
            mPreviewSession?.capture(mPreviewBuilder!!.build(), stillCaptureCallback, backgroundHandler)
        } catch (e: CameraAccessException) {
            mCapturing = false
            e.printStackTrace()
        }
    }

    private fun startPreview() {
        // Skipped if the camera was closed or the texture went away during the capture.
        if (mCameraDevice == null || !mTextureView.isAvailable) return
        // A fresh session replaces the old one, and its onConfigured restarts the repeating
        // preview.
        mPreviewSession?.close()
        val surfaceTexture = mTextureView.surfaceTexture
        mPreviewSize?.let {
            surfaceTexture?.setDefaultBufferSize(it.width, it.height)
        }

        surface = Surface(surfaceTexture)

        mCameraDevice?.createCaptureSession(
            listOf(surface, mJpegImageReader?.surface),
            sessionCallback,
            backgroundHandler
        )
    }
}
