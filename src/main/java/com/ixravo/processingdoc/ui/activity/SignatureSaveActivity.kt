/*
 * Shows a page image with a signature image over it, lets the user place the signature, and writes
 * the combined picture back over the page file. Both file paths come in as intent extras built by
 * getIntent. The page goes into the WaterMarkView and the signature into the SingleTouchView,
 * loaded in a coroutine behind a loading dialog. Tapping the page turns signature editing off, and
 * tapping the signature turns it on. Saving overwrites the page file with the WaterMarkView's
 * canvas as JPEG and returns RESULT_OK.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.dylanc.longan.intentExtras
import com.dylanc.longan.toast
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.SingleTouchView
import com.ixravo.processingdoc.WaterMarkView
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.utils.loadBitmap
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.launch

class SignatureSaveActivity : AppCompatActivity(R.layout.activity_signature_save) {

    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    private val picPath by intentExtras<String>(PIC_KEY)
    private val sigPicPath by intentExtras<String>(SIG_PIC_KEY)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the page path is checked; when it is missing, the activity stays open with no
        // images loaded and no listeners set.
        if (picPath == null) {
            toast("图片地址为空")
            return
        }

        lifecycleScope.launch {
            loadingDialog.show()
            val pdfShowIv = findViewById<WaterMarkView>(R.id.pdf_show_iv)
            pdfShowIv.setImageBitmap(loadBitmap(picPath))

            val touchIv = findViewById<SingleTouchView>(R.id.touch_view)
            touchIv.setImageBitmap(loadBitmap(sigPicPath))

            loadingDialog.dismiss()
        }

        findViewById<WaterMarkView>(R.id.pdf_show_iv).setOnClickListener {
            // 点击空白处不可编辑
            findViewById<SingleTouchView>(R.id.touch_view).setEditable(false)
        }

        findViewById<SingleTouchView>(R.id.touch_view).setOnClickListener {
            // 点击印章可以编辑
            findViewById<SingleTouchView>(R.id.touch_view).setEditable(true)
        }
        // The signature view gets its reference to the page view here in onCreate, so it is
        // already set before the save button can be tapped.
        findViewById<SingleTouchView>(R.id.touch_view).setWaterMarkViewLocation(
            findViewById(
                R.id.pdf_show_iv
            )
        )

        findViewById<TextView>(R.id.saveSignature).setOnClickListener {
            lifecycleScope.launch {
                loadingDialog.show("正在保存...")

                val waterMarkViewBmp: Bitmap? = findViewById<WaterMarkView>(R.id.pdf_show_iv).getCanvasBmp()
                // When getCanvasBmp returns null, no file is written, but the caller still gets
                // RESULT_OK.
                waterMarkViewBmp?.let { bmp ->
                    FileOutputStream(File(picPath!!)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                }

                loadingDialog.dismiss()

                setResult(RESULT_OK)
                finish()
            }
        }
    }

    companion object {
        private const val PIC_KEY = "pic_k"
        private const val SIG_PIC_KEY = "sig_pic_k"
        /**
         * The extra keys are private, so this is the only shown way to build an intent that
         * carries both paths.
         */
        fun getIntent(context: Context, pic: String, sigPic: String) =
            Intent(context, SignatureSaveActivity::class.java).apply {
                putExtra(PIC_KEY, pic)
                putExtra(SIG_PIC_KEY, sigPic)
            }
    }
}
