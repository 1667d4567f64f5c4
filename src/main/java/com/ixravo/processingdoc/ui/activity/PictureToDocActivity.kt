/*
 * Lets the user edit a set of pictures before one of four follow-ups chosen by the Mode extra:
 * document conversion, saving a scan, repair or text recognition. On creation the originals are
 * copied on the IO dispatcher behind a loading dialog. The pager, the filter observers and the
 * button listeners are set up only after copying finishes. Edits are written to listPathCopy while
 * oriListPath stays the source for filters, and rotations carries each page's angle into
 * refreshFilter. The page and filter helper classes receive this activity and act through its
 * public members.
 */
package com.ixravo.processingdoc.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.dylanc.longan.intentExtras
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.dialog.InputWatermarkDialog
import com.ixravo.processingdoc.file.Format
import com.ixravo.processingdoc.viewmodel.PictureToPdfViewModel
import com.ixravo.processingdoc.viewmodel.PictureToPdfViewModel.FilterType
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.view.ViewSingleChoiceHelp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 图片预览和处理（滤镜、水印、旋转），然后按进入方式转换为文档、保存为扫描件、修复或识别文字
 */
class PictureToDocActivity : AppCompatActivity(R.layout.activity_picture_to_doc) {

    companion object {
        private const val PATHS_K = "paths_k"
        private const val MODE_K = "mode_k"
        private const val FORMAT_K = "format_k"
        private const val FROM_SCAN_LIST_K = "from_scan_list_k"
        /**
         * onActivityResult matches this code together with RESULT_OK before reloading every page.
         */
        internal const val WATERMARK_REQUEST_CODE = 11

        /**
         * All entry points go through here: the paths become an ArrayList extra and the Mode enum
         * is stored as a Serializable extra, which intentExtras reads back.
         */
        private fun intent(context: Context, paths: List<String>, mode: Mode): Intent =
            Intent(context, PictureToDocActivity::class.java)
                .putStringArrayListExtra(PATHS_K, ArrayList(paths))
                .putExtra(MODE_K, mode)

        /**
         * Only convert mode carries a format; the other modes leave format at its pdf default.
         */
        fun getIntent(context: Context, paths: List<String>, format: Format): Intent =
            intent(context, paths, Mode.convert).putExtra(FORMAT_K, format)

        /**
         * fromScanList: the pictures are a saved scan folder, which the new save replaces.
         */
        fun getFileScanIntent(context: Context, paths: List<String>, fromScanList: Boolean = false): Intent =
            intent(context, paths, Mode.scan).putExtra(FROM_SCAN_LIST_K, fromScanList)

        fun getPicInpaintingIntent(context: Context, paths: List<String>): Intent =
            intent(context, paths, Mode.repair)

        fun getTextRecognizeIntent(context: Context, paths: List<String>): Intent =
            intent(context, paths, Mode.text)
    }

    /**
     * action is the button label for every mode except convert, which shows the target format
     * instead.
     */
    private enum class Mode(val action: String) { convert("转换"), scan("保存"), repair("修复"), text("识别文字") }

    private val mode: Mode by intentExtras(MODE_K, Mode.convert)
    private val fromScanList: Boolean by intentExtras(FROM_SCAN_LIST_K, false)
    val format: Format by intentExtras(FORMAT_K, Format.pdf)

    /**
     * Null when started without paths; refreshFilter and initFilterBitmap then return early.
     */
    val oriListPath: List<String>? by intentExtras(PATHS_K)

    // 拷贝之后的地址，所有处理都在拷贝上进行
    var listPathCopy: MutableList<String> = mutableListOf()
    // 每页旋转过的角度，滤镜图片从原图生成后按它旋转
    val rotations = mutableMapOf<Int, Float>()
    /**
     * Lazy, so cacheDir is read only once the activity has a context.
     */
    val copyDir by lazy { File(cacheDir, "pictureToDoc") }

    val viewModel by lazy {
        ViewModelProvider(this).get(PictureToPdfViewModel::class.java)
    }

    val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    /**
     * Created with this activity, but attached to the pager only after copying finishes.
     */
    val pictureAdapter by lazy { PictureToDocPagerAdapter(this) }

    /**
     * Lazy because the rows exist only after the layout is set; each row maps to one FilterType,
     * and currentChoiceItem is observed in onCreate.
     */
    val filterHelp by lazy {
        ViewSingleChoiceHelp(
            listOf(
                findViewById<LinearLayoutCompat>(R.id.yuanjian) to FilterType.yuanjian,
                findViewById<LinearLayoutCompat>(R.id.biaoqing) to FilterType.biaoqing,
                findViewById<LinearLayoutCompat>(R.id.gaoqing) to FilterType.gaoqing,
                findViewById<LinearLayoutCompat>(R.id.heibai) to FilterType.heibai,
                findViewById<LinearLayoutCompat>(R.id.fanse) to FilterType.fanse
            )
        )
    }

    private val filterCacheBitmap = FilterCacheBitmapFactory()

    private val inputWatermarkDialog by lazy {
        InputWatermarkDialog(this, PictureToDocWatermarkCallback(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before copying starts, so the button shows its label at once.
        findViewById<TextView>(R.id.startConvert).text =
            if (mode == Mode.convert) "转换为${format.title}" else mode.action
        lifecycleScope.launch {
            loadingDialog.show()
            // Everything after withContext resumes on the main thread only once the copies are
            // made, so the pager and listeners start from finished copies.
            withContext(Dispatchers.IO) {
                copyOriginalPaths()
            }
            loadingDialog.dismiss()
            findViewById<ViewPager2>(R.id.pictureViewPager).apply {
                adapter = pictureAdapter
                registerOnPageChangeCallback(PictureToDocPageCallback(this@PictureToDocActivity))
            }
            val filterMenuCallback = PictureToDocFilterMenuCallback(this@PictureToDocActivity)
            // The filter and okFilter buttons set filterSwitch to true and false; the menu
            // callback reacts to each value.
            viewModel.filterSwitch.observe(this@PictureToDocActivity) { filterMenuCallback(it) }
            val filterTypeSelected = FilterTypeSelectedListener(this@PictureToDocActivity)
            filterHelp.currentChoiceItem.observe(this@PictureToDocActivity) { filterTypeSelected(it) }
            // Listeners are attached last, so the buttons do nothing while copying runs.
            initListener()
        }
    }

    private fun initListener() {
        findViewById<View>(R.id.filter).setOnClickListener {
            viewModel.filterSwitch.value = true
        }
        findViewById<View>(R.id.okFilter).setOnClickListener {
            viewModel.filterSwitch.value = false
        }
        findViewById<ImageView>(R.id.applyAll).setOnClickListener {
            // Only the selected state changes on this click.
            it.isSelected = !it.isSelected
        }
        findViewById<View>(R.id.watermarking).setOnClickListener {
            inputWatermarkDialog.show()
        }
        findViewById<View>(R.id.rotate).setOnClickListener {
            // Rotation runs on the IO dispatcher, so any view update inside it has to switch back
            // to the main thread.
            lifecycleScope.launch(Dispatchers.IO) {
                rotatePictureCoroutine()
            }
        }
        findViewById<View>(R.id.startConvert).setOnClickListener {
            when (mode) {
                Mode.convert -> lifecycleScope.launch { convertPicturesToDoc() }
                Mode.scan -> lifecycleScope.launch {
                    // The old folder is removed only after saving returns. It is the parent of the
                    // first original path, and everything in it is deleted recursively.
                    savePicToDocCoroutine()
                    // 从扫描列表打开的，新的扫描件替换原来的文件夹
                    if (fromScanList) oriListPath?.firstOrNull()?.let { File(it).parentFile?.deleteRecursively() }
                }
                // The launched coroutine's own scope is passed in.
                Mode.repair -> lifecycleScope.launch { repairPicturesCoroutine(this) }
                Mode.text -> {
                    // Text recognition receives the edited copies, not the originals, and this
                    // screen closes.
                    TakeIdentifyTextActivity.start(listPathCopy)
                    finish()
                }
            }
        }
    }

    /**
     * 当前选择的滤镜应用到第index页
     */
    fun applyFilterToPage(index: Int) {
        refreshCurrentFilter(index)
    }

    /**
     * 用原图生成滤镜图片，按该页的旋转转过后覆盖第index页的拷贝
     */
    fun refreshFilter(index: Int, filterType: FilterType) {
        // A null original list or an index outside it leaves the copy unchanged.
        val filtered = getFilterBitmap(oriListPath?.getOrNull(index) ?: return, filterType)
        // For example, a 300×400 filtered picture turned 90 degrees comes out of createBitmap as
        // 400×300, because createBitmap sizes the result to the rotated bounds.
        val matrix = Matrix().apply { postRotate(rotations[index] ?: 0f) }
        val bitmap = Bitmap.createBitmap(filtered, 0, 0, filtered.width, filtered.height, matrix, false)
        // listPathCopy must hold an entry at index; that copy is overwritten in full as a
        // quality-100 JPEG.
        File(listPathCopy[index]).outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
        }
    }

    /**
     * 当前页原图的滤镜预览
     */
    fun initFilterBitmap() {
        // Previews follow the page shown in the pager when this is called; the views and path are
        // captured on the main thread before the IO work starts.
        val path = oriListPath?.getOrNull(findViewById<ViewPager2>(R.id.pictureViewPager).currentItem) ?: return
        val viewToType = listOf(
            findViewById<ImageView>(R.id.yuanjianPic) to FilterType.yuanjian,
            findViewById<ImageView>(R.id.biaoqingPic) to FilterType.biaoqing,
            findViewById<ImageView>(R.id.gaoqingPic) to FilterType.gaoqing,
            findViewById<ImageView>(R.id.heibaiPic) to FilterType.heibai,
            findViewById<ImageView>(R.id.fansePic) to FilterType.fanse
        )
        lifecycleScope.launch(Dispatchers.IO) {
            initFilterBitmapCoroutine(viewToType, path)
        }
    }

    /**
     * 先从弱引用拿滤镜图片，没有才用原图生成
     */
    @Synchronized
    fun getFilterBitmap(path: String, filterType: FilterType): Bitmap {
        // One key per original path and filter, so different filters of the same picture are
        // cached separately.
        val key = "${path}_${filterType.name}"
        // @Synchronized stops concurrent IO callers from building the same entry twice; a null
        // original bitmap from the view model throws here.
        return filterCacheBitmap[key]
            ?: filterType.toTargetBitmap(viewModel.getOriBitmap(path)!!).also { filterCacheBitmap[key] = it }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 水印已写回拷贝，刷新所有页面
        if (requestCode == WATERMARK_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            listPathCopy.indices.forEach { pictureAdapter.notifyImage(it) }
        }
    }
}
