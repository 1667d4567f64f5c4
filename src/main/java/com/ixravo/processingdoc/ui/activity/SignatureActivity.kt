/*
 * Captures a hand-drawn signature for a document path passed in the intent. Tapping OK writes the
 * drawn bitmap as a PNG into the cache directory on the IO dispatcher, with a loading dialog
 * showing. It then starts SignatureSaveActivity with both paths under request code 11. That
 * screen's result code is passed on as this activity's result before it finishes. Cancel only
 * clears the drawing.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dylanc.longan.intentExtras
import com.ixravo.processingdoc.R
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.android.synthetic.main.activity_signature.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SignatureActivity : AppCompatActivity(R.layout.activity_signature) {
    companion object {
        private const val PATH_KEY = "path_k"
        fun getIntent(context: Context, path: String): Intent {
            val intent = Intent(context, SignatureActivity::class.java)
            intent.putExtra(PATH_KEY, path)
            return intent
        }
    }

    /**
     * Read from the extra that getIntent sets. It is null if the activity was started without it,
     * and then OK does nothing.
     */
    private val path: String? by intentExtras(PATH_KEY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()
    }

    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    private fun initListener() {
        okSignature.setOnClickListener {
            lifecycleScope.launch {
                // Leaves the coroutine before any file is created or the dialog is shown.
                path ?: return@launch
                // Named only by the current millisecond time, with no extension, so each tap
                // writes a new file.
                val newFile = File(BaseConstant.cacheDir, "${System.currentTimeMillis()}")
                loadingDialog.show()
                withContext(Dispatchers.IO) {
                    FileOutputStream(newFile).use {
                        signatureView.signature.compress(Bitmap.CompressFormat.PNG, 100, it)
                    }
                }
                // The path is non-null here because of the earlier check.
                startActivityForResult(
                    SignatureSaveActivity.getIntent(
                        this@SignatureActivity,
                        path!!,
                        newFile.absolutePath
                    ),
                    11
                )
                // Dismissed right after the save screen is started, not when it returns.
                loadingDialog.dismiss()
            }
        }
        cancelSignature.setOnClickListener {
            signatureView.cleanPath()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request 11 comes from the save screen, and its result code is copied unchanged.
        if (requestCode == 11) {
            setResult(resultCode)
            finish()
        }
    }
}
