/*
 * Lets the user review and edit a set of credential photos and then combine them into a single
 * page image. onCreate first copies every incoming path into the cache "copy" directory on the IO
 * dispatcher. Only after that does it attach the ViewPager2 adapter and the button listeners, so
 * listPathCopy is final before any page or action reads it. Crop, replace and alter all hand the
 * current copy's path to another activity. Rotate rewrites that file directly. In both cases the
 * page is refreshed afterwards, and onActivityResult drops a page whose file is gone. onDestroy
 * deletes the copies plus any original that lives under cacheDir.
 */
package com.ixravo.processingdoc.ui.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import androidx.viewpager2.widget.ViewPager2
import com.dylanc.longan.intentExtras
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.CredentialEnum
import com.ixravo.processingdoc.file.FileConvertHelper
import com.ixravo.processingdoc.ui.fragment.PictureFragment
import com.telnolin.myutils.action.ActionBar
import com.telnolin.myutils.createDialog
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.toast
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The screen keeps its state in listPathCopy, indexed the same way as the pager pages; currentItem
 * is the index into it.
 */
class ScanCredentialEditActivity : AppCompatActivity(R.layout.activity_scan_credential_edit) {
    private val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }
    /**
     * Null when the extra is absent, in which case the copy step produces an empty list.
     */
    private val oriListPath by lazy { intent.getStringArrayExtra(LIST_PATH_KEY) }
    /**
     * Falls back to idCard when the extra is missing; getIntent stores the enum name, so valueOf
     * maps it straight back.
     */
    private val credentialType by lazy { intentExtras<String>(TYPE).value.let { CredentialEnum.valueOf(it ?: CredentialEnum.idCard.name) } }
    /**
     * Starts empty so getItemCount returns 0 until the copy step replaces it with the cache paths.
     */
    var listPathCopy: MutableList<String>? = mutableListOf()
    private val pictureAdapter by lazy {
        object : FragmentStateAdapter(this) {
            /**
             * Fragments are keyed by pager position so a later bind can reach the fragment created
             * for that position.
             */
            val fragments by lazy {
                SparseArray<PictureFragment>()
            }

            override fun getItemCount(): Int {
                return listPathCopy?.size ?: 0
            }

            override fun createFragment(position: Int): Fragment {
                return PictureFragment(listPathCopy!![position]).apply {
                    fragments.put(position, this)
                }
            }

            override fun onBindViewHolder(
                holder: FragmentViewHolder,
                position: Int,
                payloads: MutableList<Any>
            ) {
                super.onBindViewHolder(holder, position, payloads)
                // Because this runs on every bind, notifyItemChanged after a rotate or edit makes
                // the fragment reload the file at the same path; it relies on createFragment
                // having stored the fragment for this position.
                fragments[position].notifyImage(listPathCopy!![position])
            }
        }
    }
    /**
     * Built once and reused; cancel only hides it, while the continue button's listener is set in
     * onBackPressed.
     */
    private val stayDialog by lazy {
        val dialog = createDialog(R.layout.dialog_back_stay)
        dialog.findViewById<View>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<ActionBar>(R.id.myActionBar).setTitle("${credentialType.title}扫描编辑")
        lifecycleScope.launch {
            loadingDialog.show()
            // 将原图复制到应用缓存的 copy 目录中编辑，用户的文件夹里不留东西
            withContext(Dispatchers.IO) {
                // Each original is copied under its own file name into cacheDir/copy, which is
                // created on first use; the result keeps the input order.
                listPathCopy = oriListPath?.map {
                    var oriFile = File(it)
                    var newDir = File(cacheDir, "copy")
                    if (!newDir.exists()) {
                        newDir.mkdir()
                    }
                    val copyFile = File(newDir, oriFile.name)
                    oriFile.copyTo(copyFile)
                    copyFile.absolutePath
                }?.toMutableList() ?: mutableListOf()
            }
            loadingDialog.dismiss()
            // Set only after the copy finishes, so the adapter sees the full list on its first
            // count.
            findViewById<ViewPager2>(R.id.pictureViewPager).adapter = pictureAdapter
            var currentPage = findViewById<TextView>(R.id.currentPage)
            // Pages are shown 1-based, so the first page reads "1".
            currentPage.text = "${findViewById<ViewPager2>(R.id.pictureViewPager).currentItem + 1}"
            val pageCount = findViewById<TextView>(R.id.pageCount)
            pageCount.text = "/${listPathCopy?.size?.toString()}"

            // Keeps the 1-based counter in step with swipes and with the prev/next buttons.
            findViewById<ViewPager2>(R.id.pictureViewPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    currentPage.text = "${position + 1}"
                }
            })
            // Listeners are attached here, inside the coroutine, so no action can index
            // listPathCopy before it is filled.
            initListener()
        }
    }

    private fun initListener() {
        findViewById<ActionBar>(R.id.myActionBar).startIcon.setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.startConvert).setOnClickListener {
            lifecycleScope.launch {
                // Stops the merge when every page has been removed through onActivityResult.
                if (listPathCopy!!.isEmpty()) {
                    toast("没有证件照片")
                    return@launch
                }
                loadingDialog.show()
                loadingDialog.setMessage("请稍后...")
                val path = withContext(Dispatchers.IO) {
                    // The target canvas has a fixed pixel size, and pictures are drawn at their
                    // own size with no scaling.
                    var bitmap = Bitmap.createBitmap(2479, 3508, Bitmap.Config.ARGB_8888)
                    val bitmapList = listPathCopy!!.map { BitmapFactory.decodeFile(it) }
                    for (b in bitmapList) {
                        iLog("证件大小:width:${b.width},height:${b.height}")
                    }
                    val canvas = Canvas(bitmap)
                    // 清除背景并绘制一张或两张图片
                    canvas.drawColor(Color.TRANSPARENT)
                    // One picture is centred. For example, a 1000×600 picture gets offsetX =
                    // (2479−1000)/2 = 739.5 and offsetY = (3508−600)/2 = 1454. Only counts of one
                    // and two draw anything; other counts leave the canvas transparent.
                    if (bitmapList.size == 1) {
                        val bitmap1 = bitmapList.first()
                        val offsetX = (bitmap.width - bitmap1.width) / 2f
                        val offsetY = (bitmap.height - bitmap1.height) / 2f
                        canvas.drawBitmap(bitmap1, offsetX, offsetY, null)
                    } else if (bitmapList.size == 2) {
                        val bitmap1 = bitmapList.first()
                        val bitmap2 = bitmapList[1]
                        val offsetX = (bitmap.width - bitmap1.width) / 2f
                        // The first picture ends 5% of the height above the middle. With a height
                        // of 3508, the middle is 1754 and 5% is 175.4, so a 600-tall picture
                        // starts at 1754−600−175.4 = 978.6.
                        val offsetY =
                            bitmap.height / 2 - bitmap1.height - bitmap.height * 0.05f
                        canvas.drawBitmap(bitmap1, offsetX, offsetY, null)
                        val offsetX1 = (bitmap.width - bitmap2.width) / 2f
                        // The second picture starts 5% below the middle, at 1754+175.4 = 1929.4,
                        // leaving a gap of 350.8 between the two.
                        val offsetY1 = bitmap.height / 2 + bitmap.height * 0.05f
                        canvas.drawBitmap(bitmap2, offsetX1, offsetY1, null)
                    }
                    // The file is named after the credential title, and its absolute path is what
                    // the save screen receives.
                    FileConvertHelper.saveCachePic(bitmap, "${credentialType.title}扫描").absolutePath
                }
                loadingDialog.dismiss()
                startActivity(ScanCredentialSaveActivity.getIntent(this@ScanCredentialEditActivity, path))
            }
        }

        findViewById<ImageView>(R.id.prePage).setOnClickListener {
            // Guards against moving before the first page.
            if (findViewById<ViewPager2>(R.id.pictureViewPager).currentItem > 0)
                findViewById<ViewPager2>(R.id.pictureViewPager).setCurrentItem(
                    findViewById<ViewPager2>(
                        R.id.pictureViewPager
                    ).currentItem - 1, true
                )
        }
        findViewById<ImageView>(R.id.nextPage).setOnClickListener {
            // Advances only while currentItem+1 is still a valid index; with 3 pages, item 2 stops
            // here.
            if (listPathCopy?.let { findViewById<ViewPager2>(R.id.pictureViewPager).currentItem.plus(1) < it.size } == true) {
                findViewById<ViewPager2>(R.id.pictureViewPager).setCurrentItem(
                    findViewById<ViewPager2>(
                        R.id.pictureViewPager
                    ).currentItem + 1, true
                )
            }
        }
        // Crop, replace and alter share one request code, so onActivityResult handles all three
        // the same way, by re-checking the current page's path.
        findViewById<LinearLayoutCompat>(R.id.cropping).setOnClickListener {
            startActivityForResult(
                CutImageActivity.getIntent(
                    this,
                    listPathCopy!![findViewById<ViewPager2>(R.id.pictureViewPager).currentItem]
                ),
                CROPPING_REQUEST_CODE
            )
        }
        findViewById<LinearLayoutCompat>(R.id.replace).setOnClickListener {
            startActivityForResult(
                CameraActivity.getReplaceIntent(
                    this,
                    listPathCopy!![findViewById<ViewPager2>(R.id.pictureViewPager).currentItem]
                ),
                CROPPING_REQUEST_CODE
            )
        }
        findViewById<LinearLayoutCompat>(R.id.alter).setOnClickListener {
            startActivityForResult(
                BitmapAlterActivity.getIntent(
                    this,
                    listPathCopy!![findViewById<ViewPager2>(R.id.pictureViewPager).currentItem]
                ),
                CROPPING_REQUEST_CODE
            )
        }
        findViewById<LinearLayoutCompat>(R.id.rotate).setOnClickListener {
            // Rotation overwrites the current copy in place, so the pager path stays the same and
            // only a rebind is needed.
            lifecycleScope.launch(Dispatchers.IO) {
                withContext(Dispatchers.Main) {
                    loadingDialog.show()
                }
                // 读取原始图片
                val originalBitmap = BitmapFactory.decodeFile(listPathCopy!![findViewById<ViewPager2>(R.id.pictureViewPager).currentItem]);
                val width = originalBitmap.width;
                val height = originalBitmap.height;
                // 创建旋转后的 Bitmap
                val matrix = Matrix();
                // A 90° rotation swaps the output size, so a 1000×600 image is saved as 600×1000.
                matrix.postRotate(90F); // 顺时针旋转 90 度
                val resultBitmap =
                    Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix, false);
                // 将旋转后的 Bitmap 保存到图片路径中
                FileOutputStream(File(listPathCopy!![findViewById<ViewPager2>(R.id.pictureViewPager).currentItem])).use {
                    // PNG is lossless, so the quality argument has no effect on the output.
                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                };
                // 释放 Bitmap 的资源
                resultBitmap.recycle();
                originalBitmap.recycle();
                withContext(Dispatchers.Main) {
                    loadingDialog.dismiss()
                    // Triggers onBindViewHolder, which reloads the rewritten file through
                    // notifyImage.
                    pictureAdapter.notifyItemChanged(findViewById<ViewPager2>(R.id.pictureViewPager).currentItem)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            CROPPING_REQUEST_CODE -> {
                // If the file still exists, only that page is refreshed. If not, the entry is
                // removed, the page count text is updated, and the whole adapter is rebuilt
                // because every following position shifts by one.
                val currentPage = listPathCopy?.get(findViewById<ViewPager2>(R.id.pictureViewPager).currentItem)
                if (currentPage != null) {
                    if (File(currentPage).exists()) {
                        listPathCopy?.indexOf(currentPage)?.let { pictureAdapter.notifyItemChanged(it) }
                    } else {
                        listPathCopy?.remove(currentPage)
                        findViewById<TextView>(R.id.pageCount).text = "/${listPathCopy?.size}"
                        pictureAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }


    /**
     * Leaving needs a second tap: super.onBackPressed runs only from the dialog's continue button.
     */
    override fun onBackPressed() {
        stayDialog.findViewById<View>(R.id.continue_run).setOnClickListener {
            super.onBackPressed()
            stayDialog.dismiss()
        }
        stayDialog.show()
    }

    /**
     * Deletion is per file; the copy directory itself is not removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        //删除缓存：拷贝和应用自己拍的照片，相册里选的原图不动
        listPathCopy!!.forEach { File(it).delete() }
        // Originals are matched by a path prefix against cacheDir, so only files under that
        // directory are deleted.
        oriListPath?.filter { it.startsWith(cacheDir.path) }?.forEach { File(it).delete() }
    }

    companion object {
        private const val LIST_PATH_KEY = "list_path_k"
        private const val TYPE = "type"
        private const val CROPPING_REQUEST_CODE = 1
        /**
         * Paths travel as a string array and the type as its enum name, matching how oriListPath
         * and credentialType read them back.
         */
        fun getIntent(context: Context, list: List<String>, credentialEnum: CredentialEnum): Intent {
            return Intent(context, ScanCredentialEditActivity::class.java).apply {
                putExtra(LIST_PATH_KEY, list.toTypedArray())
                putExtra(TYPE, credentialEnum.name)
            }
        }
    }
}
