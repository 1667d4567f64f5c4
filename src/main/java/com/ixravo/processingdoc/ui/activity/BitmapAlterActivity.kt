/*
 * Loads the image at the path passed in the launching Intent, shrinks it to a memory budget tied
 * to the screen size, and hands it to a doodle helper whose view is added to the layout. Decoding
 * runs on the IO dispatcher inside the lifecycle scope while a loading dialog is shown. Once the
 * helper exists, its undo and redo LiveData drive the selected state of the two arrow buttons. Its
 * save LiveData writes a PNG over the source file, then sets RESULT_OK and finishes. Button
 * listeners are wired only after the helper is built, because they read it.
 */
package com.ixravo.processingdoc.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.text.format.Formatter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.view.MyDoodleHelper
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.createDialog
import java.io.File
import java.io.FileOutputStream
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BitmapAlterActivity :
    AppCompatActivity(R.layout.activity_bitmap_alter) {

    companion object {
        const val PATH_KEY = "path_key"

        /**
         * Builds the Intent that puts the image path under PATH_KEY, which picPath reads back.
         */
        fun getIntent(context: Context, picPath: String): Intent {
            return Intent(context, BitmapAlterActivity::class.java).apply {
                putExtra(PATH_KEY, picPath)
            }
        }
    }

    private val picPath: String? by intentExtras(PATH_KEY)
    private var myDoodleHelper: MyDoodleHelper? = null
    /**
     * Lazy, so the dialog is only built on first use, once the activity can serve as its context.
     */
    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(context = this)
    }
    private val alterTipDialog: Dialog by lazy {
        createDialog(
            R.layout.dialog_alter_tip
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alterTipDialog.show()
        lifecycleScope.launch {
            loadingDialog.show()
            // get() on the Glide future blocks until decoding ends, which is why it runs on the IO
            // dispatcher.
            val drawable = withContext(Dispatchers.IO) {
                Glide.with(this@BitmapAlterActivity).asDrawable().load(picPath).submit().get()
            }
            val displayMetrics = this@BitmapAlterActivity.resources.displayMetrics
            val w = displayMetrics.widthPixels
            val h = displayMetrics.heightPixels
            //图片原始大小和占用内存
            var bw = drawable.intrinsicWidth
            var bh = drawable.intrinsicHeight
            iLog("$bw*$bh", "图片大小,实际尺寸")
            iLog(
                Formatter.formatFileSize(
                    this@BitmapAlterActivity,
                    (bw * bh).toLong() * 4
                ), "图片大小,实际占用空间(ARGB_8888)"
            )
            // The image is scaled only if its pixel count is at least six times the screen's; the
            // scaled area is then exactly six screens, or 12 bytes per screen pixel in RGB_565.
            // Example: a 1080x2340 screen and a 6000x4000 image give scale sqrt(30,326,400 /
            // 48,000,000) ≈ 0.795, so 4769x3179.
            if (w * h * 4 * 3 <= bw * bh * 2) {
                val scale = sqrt(w * h * 4f * 3 / (bw * bh * 2f))
                bw = (bw * scale).toInt()
                bh = (bh * scale).toInt()
            }
            // Setting the bounds makes draw() stretch the image to bw by bh, not to its intrinsic
            // size.
            drawable.bounds = Rect(0, 0, bw, bh)
            //创建bitmap
            val bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.RGB_565)
            // RGB_565 takes 2 bytes per pixel, half of what ARGB_8888 takes.
            drawable.draw(Canvas(bitmap))
            iLog("${bitmap.width}*${bitmap.height}", "图片大小,变换后尺寸")
            iLog(
                Formatter.formatFileSize(
                    this@BitmapAlterActivity,
                    bitmap.byteCount.toLong()
                ), "图片大小,变换后占用空间"
            )
            loadingDialog.dismiss()
            if (bitmap == null) return@launch
            myDoodleHelper = MyDoodleHelper(applicationContext, bitmap)

            myDoodleHelper?.let { helper ->
                findViewById<FrameLayout>(R.id.doodleViewFrameLayout).addView(helper.getView())

                // The selected state mirrors whether undo is possible; the click handler checks
                // canGoBack() again before acting.
                helper.isCanBack().observe(this@BitmapAlterActivity) {
                    findViewById<ImageView>(R.id.goBack0).isSelected = it
                }

                helper.isCanForward().observe(this@BitmapAlterActivity) {
                    findViewById<ImageView>(R.id.goForward).isSelected = it
                }
            }

            // A non-null bitmap is written over the file at picPath, replacing the original. A
            // null one only shows the failure toast. The dialog, toast and finish() switch back to
            // Main.
            myDoodleHelper?.let { helper ->
                helper.getSaveBitmap()?.observe(this@BitmapAlterActivity) { bmp ->
                    if (bmp != null) {
                        lifecycleScope.launch(Dispatchers.IO) {
                            withContext(Dispatchers.Main) {
                                loadingDialog.show()
                            }
                            // PNG is lossless, so the quality value of 100 is ignored.
                            FileOutputStream(File(picPath!!)).use {
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                            }
                            withContext(Dispatchers.Main) {
                                loadingDialog.dismiss()
                                toast("保存成功")
                                // RESULT_OK tells the caller the file at the same path now holds
                                // the edited image.
                                setResult(RESULT_OK)
                                finish()
                            }
                        }
                    } else {
                        toast("保存失败")
                    }
                }
            }
            // Called last so the listeners capture the built helper; until loading ends, the
            // controls have no listeners.
            initListener()
        }
    }

    private fun initListener() {

        // Set before the listener is attached, so this initial value does not call back into
        // setStrokeWidth. If there is no helper, it falls back to 20.
        findViewById<SeekBar>(R.id.seekBar).progress =
            myDoodleHelper?.getStrokeWidth()?.toInt() ?: 20
        findViewById<SeekBar>(R.id.seekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Every progress change, whether from the user or not, becomes the new stroke
                // width.
                myDoodleHelper?.setStrokeWidth(progress.toFloat())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

        // Each arrow checks its own can-move state first and shows a toast instead of acting when
        // there is nothing to undo or redo.
        myDoodleHelper?.also { myDoodleHelper ->
            findViewById<ImageView>(R.id.goBack0).setOnClickListener {
                if (!myDoodleHelper.canGoBack()) {
                    toast("不能后退了")
                    return@setOnClickListener
                }
                myDoodleHelper.back()
            }

            findViewById<ImageView>(R.id.goForward).setOnClickListener {
                if (!myDoodleHelper.canGoForward()) {
                    toast("前面没路了")
                    return@setOnClickListener
                }
                myDoodleHelper.forward()
            }

        }

        findViewById<ImageView>(R.id.applyAlter).setOnClickListener {
            // The result comes back through the getSaveBitmap observer, not from this call.
            myDoodleHelper?.save()
        }

        findViewById<ImageView>(R.id.closeAlter).setOnClickListener { finish() }
    }

}
