/*
 * Turns a picture file into an ID photo. On start it runs body segmentation off the main thread
 * and draws the result into a full-size view and a scaled preview. The user can switch the
 * background of both views among three swatches, whose tags hold color strings. Saving renders the
 * full-size view to a bitmap and hands it, with the size title, to the scan helper. start packs
 * the path and size into the intent extras that the fields read, leaving asks for confirmation,
 * and destroying the activity deletes the source file.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope

import com.dylanc.longan.intentExtras
import com.dylanc.longan.safeIntentExtras
import com.dylanc.longan.toast
import com.dylanc.longan.topActivity
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.IdPhotoSize
import com.ixravo.processingdoc.file.IdCardScanHelper
import com.ixravo.processingdoc.ui.view.IdentificationView
import com.norritra.aip.AipImageProcessHelper
import com.telnolin.myutils.action.ActionBar
import com.telnolin.myutils.createDialog
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IdCardPhotoActivity : AppCompatActivity(R.layout.activity_create_identification) {
    internal val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }
    private val picPath:String by safeIntentExtras(ID_CARD_PIC_PATH)
    /**
     * A missing size extra falls back to inch1, but valueOf throws if the stored name matches no
     * IdPhotoSize constant.
     */
    internal val idPhotoSize by lazy { IdPhotoSize.valueOf(intentExtras<String>(ID_CARD_PIC_SIZE).value?: IdPhotoSize.inch1.name) }

    companion object {
        private const val ID_CARD_PIC_PATH = "path"
        private const val ID_CARD_PIC_SIZE = "size"
        /**
         * topActivity serves as the context, so an activity must already be running.
         */
        fun start(picPath: String, idPhotoSize: IdPhotoSize) {
            val bundle = bundleOf(ID_CARD_PIC_PATH to picPath, ID_CARD_PIC_SIZE to idPhotoSize.name)
            topActivity.startActivity(Intent(topActivity, IdCardPhotoActivity::class.java).putExtras(bundle))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            loadingDialog.show()
            loadingDialog.setMessage("正在制作中...")
            // Segmentation runs on the IO dispatcher, and the view updates below run after the
            // coroutine resumes on the main thread.
            val bitmap = withContext(Dispatchers.IO) {
                AipImageProcessHelper.bodySeg(picPath)
            }
            findViewById<IdentificationView>(R.id.id_photo_ic).setBitmap(bitmap,idPhotoSize.wPx,idPhotoSize.hPx)
            // The first background comes from the blue swatch's tag, which Color.parseColor must
            // accept or it throws IllegalArgumentException.
            findViewById<IdentificationView>(R.id.id_photo_ic).setBackgroundColor(Color.parseColor(findViewById<ImageView>(R.id.photo_bg_blue_iv).tag.toString()))
            // post defers sizing until the layout has been measured, so width is its real value
            // rather than zero.
            findViewById<FrameLayout>(R.id.id_photo_layout).post {
                val wPx = findViewById<FrameLayout>(R.id.id_photo_layout).width/2
                val widthPx: Int
                val heightPx: Int
                // The preview width is raised to half the layout width, keeping the aspect ratio.
                // For example, with a 800px layout wPx is 400, so a 295x413 size gives 400/295*413
                // ≈ 560 and a 400x560 preview. A size that is already that wide is used unchanged.
                if (idPhotoSize.wPx<wPx){
                    val height = wPx.toFloat()/idPhotoSize.wPx*idPhotoSize.hPx
                    widthPx=wPx;heightPx=height.toInt()
                }else{
                    widthPx = idPhotoSize.wPx;heightPx = idPhotoSize.hPx
                }
                findViewById<IdentificationView>(R.id.idPhotoPre).setBitmap(bitmap,widthPx,heightPx)
                findViewById<IdentificationView>(R.id.idPhotoPre).setBackgroundColor(Color.parseColor(findViewById<ImageView>(R.id.photo_bg_blue_iv).tag.toString()))
            }
            // The dialog closes right after posting, so the preview may be filled in after the
            // dialog is gone.
            loadingDialog.dismiss()
        }

        initListener()
    }

    private fun initListener(){
        findViewById<ActionBar>(R.id.t1).startIcon.setOnClickListener {
            onBackPressed()
        }
        // All three swatches apply their own tag color to both views, which keeps the saved view
        // and the preview matching.
        findViewById<ImageView>(R.id.photo_bg_blue_iv).setOnClickListener {
            findViewById<IdentificationView>(R.id.id_photo_ic).setBackgroundColor(Color.parseColor(it.tag.toString()))
            findViewById<IdentificationView>(R.id.idPhotoPre).setBackgroundColor(Color.parseColor(it.tag.toString()))
        }
        findViewById<ImageView>(R.id.photo_bg_white_iv).setOnClickListener {
            findViewById<IdentificationView>(R.id.id_photo_ic).setBackgroundColor(Color.parseColor(it.tag.toString()))
            findViewById<IdentificationView>(R.id.idPhotoPre).setBackgroundColor(Color.parseColor(it.tag.toString()))
        }
        findViewById<ImageView>(R.id.photo_bg_red_iv).setOnClickListener {
            findViewById<IdentificationView>(R.id.id_photo_ic).setBackgroundColor(Color.parseColor(it.tag.toString()))
            findViewById<IdentificationView>(R.id.idPhotoPre).setBackgroundColor(Color.parseColor(it.tag.toString()))
        }

        findViewById<Button>(R.id.save_btn).setOnClickListener {
            lifecycleScope.launch {
                loadingDialog.show()
                loadingDialog.setMessage("正在保存中...")
                withContext(Dispatchers.IO){
                    // Only the full-size view is saved, never the preview.
                    val viewBitmap = findViewById<IdentificationView>(R.id.id_photo_ic).getViewBitmap()
                    IdCardScanHelper.saveIdCardResult(viewBitmap, idPhotoSize.title)
                }
                loadingDialog.dismiss()
                toast("保存成功")
            }
        }
    }

    /**
     * The dialog is built once on first use, and its cancel button only closes it.
     */
    private val stayDialog by lazy {
        createDialog(R.layout.dialog_back_stay).apply { findViewById<View>(R.id.cancel).setOnClickListener {
            this.dismiss()
        } }
    }

    override fun onBackPressed() {
        // Each back press sets this listener again, replacing the old one. Confirming runs the
        // normal back behavior and then closes the dialog.
        stayDialog.findViewById<View>(R.id.continue_run).setOnClickListener {
            super.onBackPressed()
            stayDialog.dismiss()
        }
        stayDialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The picture at picPath is treated as owned by this screen and is removed once the
        // activity is destroyed.
        File(picPath).delete()
    }

}
