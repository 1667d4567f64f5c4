/*
 * Reuses the camera screen with its own layout, saves each capture to a timestamped cache file,
 * and forwards it with the chosen IdPhotoSize to IdCardPhotoActivity instead of returning a
 * result.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import com.dylanc.longan.topActivity
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.IdPhotoSize
import java.io.File

/**
 * Takes the ID photo's portrait, then makes the photo at the chosen size in IdCardPhotoActivity.
 */
class IdPhotoCameraActivity : CameraActivity(R.layout.activity_id_photo) {
    companion object {
        private const val SIZE_KEY = "size_k"
        fun start(idPhotoSize: IdPhotoSize) {
            topActivity.startActivity(Intent(topActivity, IdPhotoCameraActivity::class.java).putExtra(SIZE_KEY, idPhotoSize.name))
        }
    }

    override fun outputFile() = File(cacheDir, "id_photo_${System.currentTimeMillis()}.jpg")

    override fun onPictureSaved(file: File) {
        // A missing size extra falls back to inch1; a name that matches no IdPhotoSize constant
        // makes valueOf throw.
        IdCardPhotoActivity.start(file.absolutePath, IdPhotoSize.valueOf(intent.getStringExtra(SIZE_KEY) ?: IdPhotoSize.inch1.name))
        finish()
    }
}
