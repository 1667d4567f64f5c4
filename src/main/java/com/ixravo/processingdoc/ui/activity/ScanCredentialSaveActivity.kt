/*
 * Lets the user review one scanned credential page, change a working copy of it and save it. On
 * open, the original image is copied into a "copy" folder next to it. Rotation, filters, the edit
 * screen, text recognition and watermarking all work on that copy. Saving hands the copy to
 * IdCardScanHelper and then deletes it. A full-size filter is always built from the original file
 * and then turned by the rotation collected so far, so picking one filter after another never
 * stacks them. A weak cache of filtered bitmaps is shared by the thumbnail strip and the full-size
 * view, and preFileSize tells when the shown file changed so Glide's caches are skipped.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dylanc.longan.intentExtras
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.dialog.InputWatermarkDialog
import com.ixravo.processingdoc.file.IdCardScanHelper
import com.ixravo.processingdoc.viewmodel.PictureToPdfViewModel
import com.ixravo.processingdoc.viewmodel.PictureToPdfViewModel.FilterType
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.photoview.PhotoView
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.view.ViewSingleChoiceHelp
import java.io.File
import java.io.FileOutputStream
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScanCredentialSaveActivity : AppCompatActivity(R.layout.activity_scan_credential_save) {

    companion object {
        private const val PATH_K = "path_k"
        /**
         * The path is stored under PATH_K, the same key that oriPath reads back.
         */
        fun getIntent(context: Context, path: String): Intent {
            val intent = Intent(context, ScanCredentialSaveActivity::class.java)
            intent.putExtra(PATH_K, path)
            return intent
        }
        /**
         * onActivityResult matches this code to know the result came from BitmapAlterActivity.
         */
        private const val ALTER_REQUEST_CODE = 1
    }

    /**
     * Created on first use, so the activity already exists when the dialog is built.
     */
    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    /**
     * This is null when the activity is started without the extra. onCreate then skips the copy
     * step.
     */
    private val oriPath by intentExtras<String>(PATH_K)

    // 拷贝之后的地址
    private lateinit var copyPath:String

    /**
     * The filter menu state (filterSwitch) and the chosen filter type are kept in this
     * activity-scoped ViewModel.
     */
    val viewModel by lazy {
        ViewModelProvider(this).get(PictureToPdfViewModel::class.java)
    }

    /**
     * Pairs each filter button with its FilterType. The helper's currentChoiceItem emits the
     * chosen type, which onCreate observes. It is lazy so that findViewById runs only after the
     * layout is set.
     */
    private val filterHelp by lazy {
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

    /**
     * Keys look like "<oriPath>_<filter name>", for example "/a/b.jpg_heibai". A WeakHashMap holds
     * its keys weakly, so an entry can disappear once its key string is not referenced anywhere
     * else, such as through a thumbnail's tag. A miss just builds the bitmap again.
     */
    private val filterCacheBitmap by lazy {
        WeakHashMap<String, Bitmap>()
    }
    /**
     * Byte length of the copy when it was last shown. The path never changes while the contents
     * do, so this length is the only sign that the file was rewritten.
     */
    private var preFileSize = 0L
    // 旋转过的角度，滤镜图片从原图生成后按它旋转
    private var rotation = 0f

    private val inputWatermarkDialog by lazy {
        InputWatermarkDialog(this){
            // The page copy is the picture to mark; the dialog's text is the watermark.
            startActivity(WatermarkActivity.getIntent(this, listOf(copyPath), it))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch {
            loadingDialog.show()
            withContext(Dispatchers.IO) {
                oriPath?.run {
                    val oriFile = File(this)
                    // 创建copy的文件夹
                    val copyDir = File(oriFile.parent, "copy")
                    // mkdir creates only the last folder level. Its parent always exists because
                    // the original file lives there.
                    if (!copyDir.exists()) {
                        copyDir.mkdir()
                    }
                    val copyFile = File(copyDir, oriFile.name)
                    // 上次留下的拷贝直接覆盖，否则拷贝会失败
                    oriFile.copyTo(copyFile, true)
                    copyPath = copyFile.absolutePath
                }
            }
            // This runs on the main thread after withContext returns, so copyPath has already been
            // set by the IO block.
            preFileSize = File(copyPath).length()
            // 展示图片
            Glide.with(this@ScanCredentialSaveActivity)
                .load(copyPath)
                .into(findViewById<PhotoView>(R.id.photoView))
            loadingDialog.dismiss()

            // Listeners are added only now because each one reads copyPath, which is set just
            // above.
            initListener()

            viewModel.filterSwitch.observe(this@ScanCredentialSaveActivity) {
                it ?: return@observe
                // 为true的时候展示滤镜的菜单，然后隐藏主要的菜单
                findViewById<View>(R.id.filterMenu).isVisible = it
                findViewById<LinearLayoutCompat>(R.id.menu).isVisible = !it

                // Runs on every switch change, both when the menu opens and when it closes. It
                // returns early once all five thumbnails have images.
                initFilterBitmap()
            }
            // 切换滤镜
            filterHelp.currentChoiceItem.observe(this@ScanCredentialSaveActivity) {
                it ?: return@observe
                viewModel.currentFilterType = it
                val currentFilterType = viewModel.currentFilterType ?: return@observe
                // 展示图片
                refreshFilter(currentFilterType)
            }
        }
    }

    private fun initListener() {
        findViewById<TextView>(R.id.startConvert).setOnClickListener {
            lifecycleScope.launch {
                loadingDialog.show()
                loadingDialog.setMessage("正在保存...")
                withContext(Dispatchers.IO) {
                    // The copy is deleted only after the save call returns. The activity then
                    // finishes, so copyPath is not used again.
                    IdCardScanHelper.saveCredentialScanPic(File(copyPath))
                    // 删除copy文件
                    File(copyPath).delete()
                }
                loadingDialog.dismiss()
                toast("保存成功")
                finish()
            }
        }
        // 滤镜完成
        findViewById<TextView>(R.id.okFilter).setOnClickListener {
            // 展示主要的菜单，然后隐藏滤镜的菜单
            viewModel.filterSwitch.value = false
        }
        // 点击滤镜
        findViewById<LinearLayoutCompat>(R.id.filter).setOnClickListener {
            // 展示滤镜的菜单，然后隐藏主要的菜单
            viewModel.filterSwitch.value = true
        }
        findViewById<LinearLayoutCompat>(R.id.alter).setOnClickListener {
            // 修图
            startActivityForResult(
                BitmapAlterActivity.getIntent(this, copyPath),
                ALTER_REQUEST_CODE
            )
        }

        // 转为文字：识别当前这一页
        findViewById<LinearLayoutCompat>(R.id.toText).setOnClickListener {
            // Only the current copy is sent, so recognition sees every rotation, filter and edit
            // made so far.
            TakeIdentifyTextActivity.start(listOf(copyPath))
        }
        // 添加水印
        findViewById<LinearLayoutCompat>(R.id.watermarking).setOnClickListener {
            inputWatermarkDialog.show()
        }
        // 旋转
        findViewById<LinearLayoutCompat>(R.id.rotate).setOnClickListener {
            lifecycleScope.launch(Dispatchers.IO) {
                // 顺时针旋转图片
                // 显示加载对话框
                withContext(Dispatchers.Main) {
                    loadingDialog.show()
                }
                // This reads the copy, not the original, so each click adds another 90° on top of
                // any earlier filter or edit. A filter chosen later is turned by the same angle.
                rotation += 90f
                // For example, after two clicks rotation is 180 and the copy has been turned
                // twice. A filter picked next is also turned by 180.
                val bitmap = BitmapFactory.decodeFile(copyPath)
                val matrix = Matrix()
                matrix.postRotate(90f)
                val rotatedBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.width,
                    bitmap.height,
                    matrix,
                    false
                )
                // 保存修改之后的图片
                File(copyPath).outputStream().use {
                    // PNG is lossless, so the quality value of 100 has no effect. The file keeps
                    // its original name even though its contents are now PNG.
                    rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                // 回收图片
                rotatedBitmap.recycle()
                bitmap.recycle()
                // Updated here so the next refreshFilter compares against the rotated file and not
                // the earlier one.
                preFileSize = File(copyPath).length()
                // 切换到主线程
                withContext(Dispatchers.Main) {
                    loadingDialog.dismiss()
                    // Memory and disk caches are skipped because the path is the same but the
                    // contents have changed.
                    Glide.with(this@ScanCredentialSaveActivity)
                        .load(copyPath)
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(findViewById<PhotoView>(R.id.photoView))
                }
            }
        }


    }

    private fun initFilterBitmap() {
        // 准备好滤镜
        val imageList = listOf(
            findViewById<ImageView>(R.id.yuanjianPic) to FilterType.yuanjian,
            findViewById<ImageView>(R.id.biaoqingPic) to FilterType.biaoqing,
            findViewById<ImageView>(R.id.gaoqingPic) to FilterType.gaoqing,
            findViewById<ImageView>(R.id.heibaiPic) to FilterType.heibai,
            findViewById<ImageView>(R.id.fansePic) to FilterType.fanse
        )
        // 现在已经有图片了
        if (imageList.all { it.first.drawable != null }) {
            iLog("滤镜预览已经初始化过了")
            return
        }
        oriPath ?: return

        // 原图，用来获取滤镜之后的图片
        val oriBitmap = viewModel.getOriBitmap(oriPath!!)
        if (oriBitmap == null) {
            toast("bitmap为空")
            return
        }
        // The filters are built off the main thread. Each thumbnail is set on the main thread as
        // soon as its bitmap is ready, so they appear one by one.
        lifecycleScope.launch(Dispatchers.IO) {
            imageList.forEach { (imageView, filterType) ->
                // 获取滤镜之后的图片
                val bitmapTag = "${oriPath}_${filterType.name}"
                // 先从弱引用拿图片，没有才重新生成，并且放置到弱引用
                val bitmap =
                    filterCacheBitmap[bitmapTag] ?: filterType.toTargetBitmap(oriBitmap).also {
                        filterCacheBitmap[bitmapTag] = it
                    }
                // 切换到主线程去赋值
                withContext(Dispatchers.Main) {
                    // 为空，或者不是同一个路径，才需要重新load展示图片
                    if (imageView.tag != bitmapTag || imageView.drawable == null) {
                        imageView.tag = bitmapTag
                        Glide.with(imageView).load(bitmap).into(imageView)
                    }
                }
            }
        }

    }
    /**
     * 刷新滤镜
     */
    private fun refreshFilter(filterType: FilterType) {
        // 获取滤镜之后的图片
        val key = "${oriPath}_${filterType.name}"
        // 先从弱引用拿图片，没有才重新生成，并且放置到弱引用
        val bitmap =
            filterCacheBitmap[key] ?: filterType.toTargetBitmap(
                BitmapFactory.decodeFile(
                    oriPath
                )
            ).also {
                filterCacheBitmap[key] = it
            }
        val file = File(copyPath)

        // 保存修改之后的图片，带上之前的旋转
        file.outputStream().use {
            // The filtered bitmap comes from the unrotated original, so the whole angle is applied
            // here. For example, with rotation 270 the file gets the filtered original turned 270
            // degrees.
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(rotation) }, false)
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Only a change in byte length leads to the uncached reload. A file whose length stayed
        // equal goes through the normal cached load.
        if (file.length() != preFileSize) {
            // 说明文件大小变了，清除缓存
            Glide.with(this)
                .load(copyPath)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(findViewById<PhotoView>(R.id.photoView))
            preFileSize = file.length()
        } else {
            // 获取滤镜，直接展示图片
            Glide.with(this)
                .load(copyPath)
                .into(findViewById<PhotoView>(R.id.photoView))
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ALTER_REQUEST_CODE) {
            // BitmapAlterActivity edits the file at copyPath in place. A saved edit becomes the
            // picture that filters start from, with the rotation already in it. The view is
            // reloaded without cache whatever the result code is, so a cancelled edit only costs a
            // reload.
            if (resultCode == RESULT_OK) {
                File(copyPath).copyTo(File(oriPath!!), true)
                rotation = 0f
                // Only this map is cleared, so full-size filters are rebuilt from the edited
                // original. The thumbnail views keep their images.
                filterCacheBitmap.clear()
            }
            Glide.with(this)
                .load(copyPath)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(findViewById<PhotoView>(R.id.photoView))
        }
    }
}
