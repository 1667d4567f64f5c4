/*
 * Shows the image stored at a file path in a crop view and lets the user crop, replace or delete
 * it, all in place on that same file. The path comes from an intent extra, which either companion
 * helper sets. Loading runs on the IO dispatcher and switches to the main thread to show the image
 * and the loading dialog. Replacing sends the same path to CameraActivity, and the image is
 * reloaded when that result comes back. Confirming writes the crop over the original file.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.dylanc.longan.intentExtras
import com.dylanc.longan.topActivity
import com.ixravo.processingdoc.R
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.utils.loadBitmap
import me.pqpo.smartcropperlib.view.CropImageView
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CutImageActivity : AppCompatActivity(R.layout.activity_cut_image) {

    /**
     * Nullable because the extra may be absent; each handler below guards with ?.run, so a missing
     * path skips the file work.
     */
    private val imagePath by intentExtras<String>(IMAGE_PATH_KEY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadImage()
        initListener()
    }

    /**
     * Lazy, so the dialog is built against this activity on first use rather than during
     * construction.
     */
    private val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }

    private fun loadImage() {
        lifecycleScope.launch(Dispatchers.IO) {
            withContext(Dispatchers.Main) {
                loadingDialog.show()
            }
            // Decoding runs on the IO dispatcher; only the dialog and view calls around it hop to
            // the main thread.
            val bitmap = loadBitmap(this@CutImageActivity, imagePath)
            withContext(Dispatchers.Main) {
                bitmap?.let {
                    findViewById<CropImageView>(R.id.cropImage).setImageToCrop(it)
                }
                // Runs even when the bitmap is null, and resets the selection to the whole image
                // after each load or replace.
                findViewById<CropImageView>(R.id.cropImage).setFullImgCrop()
                loadingDialog.dismiss()
            }
        }
    }

    private fun initListener() {
        findViewById<LinearLayoutCompat>(R.id.delete).setOnClickListener {
            imagePath?.run {
                // Removes the file from disk before closing, so the caller finds no image at that
                // path.
                File(this).delete()
            }
            finish()
        }

        findViewById<LinearLayoutCompat>(R.id.replace).setOnClickListener {
            imagePath?.run {
                // CameraActivity gets the same path, so the replacement lands in the file that
                // loadImage reads again afterwards.
                startActivityForResult(CameraActivity.getReplaceIntent(this@CutImageActivity, this@run), REPLACE_IMG)
            }
        }

        findViewById<LinearLayoutCompat>(R.id.allSelect).setOnClickListener {
            findViewById<CropImageView>(R.id.cropImage).setFullImgCrop()
        }

        findViewById<TextView>(R.id.ok).setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                imagePath?.run {
                    withContext(Dispatchers.Main) {
                        loadingDialog.show()
                    }
                    // FileOutputStream truncates the file at imagePath, so the cropped JPEG at
                    // quality 100 replaces the original image.
                    FileOutputStream(File(this)).use {
                        findViewById<CropImageView>(R.id.cropImage).crop().compress(Bitmap.CompressFormat.JPEG, 100, it)
                    }
                    withContext(Dispatchers.Main) {
                        loadingDialog.dismiss()
                        finish()
                    }
                } ?: this@CutImageActivity.toast("路径为空")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so any return from the replace request reloads the
        // image.
        when (requestCode) {
            REPLACE_IMG -> {
                loadImage()
            }
        }
    }

    companion object {
        private const val IMAGE_PATH_KEY = "image_path_k"
        private const val REPLACE_IMG = 1

        fun start(imagePath: String) {
            // Uses the current top activity as the context, so callers need no Context of their
            // own.
            val activity = topActivity
            val intent = Intent(activity, CutImageActivity::class.java)
                .putExtras(bundleOf(IMAGE_PATH_KEY to imagePath))
            activity.startActivity(intent)
        }

        fun getIntent(context: Context, imagePath: String): Intent {
            val intent = Intent(context, CutImageActivity::class.java)
            intent.putExtra(IMAGE_PATH_KEY, imagePath)
            return intent
        }
    }

}
