/*
 * Lets the user preview and apply a text watermark to pictures whose paths arrive in the intent.
 * Each original is first copied into a folder beside the first picture. updateWatermark then
 * redraws every copy from its original with the current color, text size and alpha, and
 * PictureAdapter shows the copies. The controls change those settings, rerun updateWatermark and
 * ask the adapter to rebind. Saving copies each copy over the original at the same index, and
 * onDestroy deletes the copies. listPathCopy must be assigned before updateWatermark runs or the
 * adapter is attached, because both read it.
 */
package com.ixravo.processingdoc.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.dylanc.longan.intentExtras
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.WaterMarkUtil
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import java.io.File
import java.util.WeakHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WatermarkActivity : AppCompatActivity(R.layout.activity_watermark) {

    /**
     * Is null when the extra is absent; onCreate then sets an empty copy list and no adapter is
     * attached.
     */
    private val oriListPath: Array<out String>? by lazy {
        intent.getStringArrayExtra(LIST_PATH_KEY)
    }

    /**
     * When null, updateWatermark rewrites no copy, so the pager shows unmodified copies.
     */
    private val watermark: String? by intentExtras(WATERMARK_KEY)

    private val pictureAdapter by lazy {
        PictureAdapter(this)
    }
    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    /**
     * An ARGB string that updateWatermark hands to Color.parseColor; a color click replaces it
     * with that view's tag.
     */
    private var currentColor = "#FFFFFFFF"
    private var currentTextSize = 18f
        set(value) {
            // Values at or below zero become 1, so seek bar progress 0 gives a text size of 1f and
            // the label reads "1.0".
            if (value <= 0f) {
                field = 1f
            } else {
                field = value
            }
            findViewById<TextView>(R.id.textSizeValue).text = field.toString()
        }
    private var currentAlpha = 0.8f
        set(value) {
            // Clamps to the range 0 to 1; the label shows the fraction times 100, so 0.5f reads
            // "50.0%".
            if (value > 1) {
                field = 1f
            } else if (value < 0) {
                field = 0f
            } else {
                field = value
            }
            findViewById<TextView>(R.id.alphaValue).text = "${field * 100}%"
        }

    private val watermarkUtil by lazy {
        WaterMarkUtil.getWaterMarkUtilInstance()
    }

    /**
     * Each key is the same String instance held in the oriListPath array, which stays referenced,
     * so every original is decoded only once while the activity lives.
     */
    private val cacheBitmap = WeakHashMap<String, Bitmap>()

    // Paths of the working copies that get the watermark drawn on them
    internal lateinit var listPathCopy: List<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copies go in a "WatermarkActivity" folder beside the first picture, each named by its
        // index and file name, so pictures of the same name do not collide.
        val directoryToStoreCopies = oriListPath?.first()?.let { first ->
            val parentDir = File(first).parentFile
            File(parentDir, "WatermarkActivity").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        }
        // With no paths, the empty list keeps getItemCount and onDestroy working without any
        // copying.
        if (directoryToStoreCopies == null) {
            listPathCopy = emptyList()
        } else {
            lifecycleScope.launch {
                loadingDialog.show()
                // The copy loop runs on the IO dispatcher; the assignment itself happens back on
                // the main thread after all files are copied.
                listPathCopy = withContext(Dispatchers.IO) {
                    val result = arrayListOf<String>()
                    oriListPath?.forEach { ori ->
                        val oriFile = File(ori)
                        // result.size equals the index of the current path, so the first "a.jpg"
                        // becomes "0_a.jpg".
                        val copyFile = File(directoryToStoreCopies, "${result.size}_${oriFile.name}")
                        // A copy left behind after the process was killed before onDestroy is
                        // overwritten.
                        oriFile.copyTo(copyFile, true)
                        result.add(copyFile.absolutePath)
                    }
                    result
                }
                // The watermark is drawn before the adapter is attached, so the first pages
                // already show the watermarked copies.
                updateWatermark()
                // The adapter is attached only here because its getItemCount reads listPathCopy,
                // which is set just above.
                findViewById<ViewPager2>(R.id.pictureViewPager).adapter = pictureAdapter
                findViewById<TextView>(R.id.currentPage).text =
                    (findViewById<ViewPager2>(R.id.pictureViewPager).currentItem + 1).toString()
                // For three pictures this reads "/3", shown beside the current page "1".
                findViewById<TextView>(R.id.pageCount).text = "/" + listPathCopy.size
                loadingDialog.dismiss()
            }
        }
        findViewById<ViewPager2>(R.id.pictureViewPager).registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                findViewById<TextView>(R.id.currentPage).text =
                    (position + 1).toString()
            }
        })

        initListener()

    }

    private fun initListener() {
        // Saving then finishing triggers onDestroy, which deletes the copies after they have been
        // written back.
        findViewById<TextView>(R.id.ok_watermark).setOnClickListener {
            lifecycleScope.launch {
                loadingDialog.show("\u6b63\u5728\u4fdd\u5b58\u4e2d...")
                withContext(Dispatchers.IO) {
                    val copyFileList = listPathCopy.map(::File)
                    // Index pairs each copy with the original at the same position, because the
                    // copies were made in the order of oriListPath.
                    copyFileList.forEachIndexed { index, copyFile ->
                        oriListPath?.map(::File)?.let { files ->
                            // The original is replaced only once the whole copy is written.
                            copyFile.copyTo(File(files[index].path + ".tmp"), true).renameTo(files[index])
                        }
                    }
                }
                loadingDialog.dismiss()
                setResult(Activity.RESULT_OK)
                finish()
            }


        }

        val watermarkColorFrameLayouts = listOf(
            findViewById<FrameLayout>(R.id.textColor1),
            findViewById<FrameLayout>(R.id.textColor2),
            findViewById<FrameLayout>(R.id.textColor3),
            findViewById<FrameLayout>(R.id.textColor4),
            findViewById<FrameLayout>(R.id.textColor5),
            findViewById<FrameLayout>(R.id.textColor6)
        )

        // Each view's tag holds a color string; a tag that Color.parseColor cannot read makes
        // updateWatermark throw.
        watermarkColorFrameLayouts.forEach { colorFrameLayout ->
            colorFrameLayout.setOnClickListener { view ->
                currentColor = view.tag.toString()
                lifecycleScope.launch {
                    loadingDialog.show()
                    updateWatermark()
                    loadingDialog.dismiss()
                    // Rebinding after the files are rewritten lets PictureAdapter reload each
                    // fragment from its copy path.
                    pictureAdapter.notifyDataSetChanged()
                }
            }
        }

        val textSizeProgress = currentTextSize.toInt()

        findViewById<SeekBar>(R.id.textSizeSeekBar).progress = textSizeProgress
        findViewById<TextView>(R.id.textSizeValue).text =
            findViewById<SeekBar>(R.id.textSizeSeekBar).progress.toString()

        findViewById<SeekBar>(R.id.textSizeSeekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Only the value and its label change while dragging; the costly redraw of every
            // picture waits for onStopTrackingTouch.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                currentTextSize = progress.toFloat()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                lifecycleScope.launch {
                    loadingDialog.show()
                    updateWatermark()
                    loadingDialog.dismiss()
                    pictureAdapter.notifyDataSetChanged()
                }
            }
        })

        // 0.8 becomes progress 80.
        val alphaProgress = (currentAlpha * 100).toInt()
        findViewById<SeekBar>(R.id.alphaSeekBar).progress = alphaProgress
        findViewById<TextView>(R.id.alphaValue).text =
            "${findViewById<SeekBar>(R.id.alphaSeekBar).progress}%"

        findViewById<SeekBar>(R.id.alphaSeekBar).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress 55 gives an alpha of 0.55.
                currentAlpha = progress / 100f
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                lifecycleScope.launch {
                    loadingDialog.show()
                    updateWatermark()
                    loadingDialog.dismiss()
                    pictureAdapter.notifyDataSetChanged()
                }
            }
        })

        findViewById<ImageView>(R.id.prePage).setOnClickListener {
            findViewById<ViewPager2>(R.id.pictureViewPager).let { viewPager2 ->
                val index = viewPager2.currentItem
                // Stays on the first page instead of moving below index 0.
                if (index > 0) {
                    viewPager2.setCurrentItem(index - 1, true)
                }
            }
        }

        findViewById<ImageView>(R.id.nextPage).setOnClickListener {
            val size = listPathCopy.size
            findViewById<ViewPager2>(R.id.pictureViewPager).let { viewPager2 ->
                val index = viewPager2.currentItem
                // With size 3, index 2 is the last page and the click does nothing.
                if (index + 1 < size) {
                    viewPager2.setCurrentItem(index + 1, true)
                }
            }
        }
    }


    /**
     * Each copy is rebuilt from its original rather than from the copy itself, so earlier
     * watermarks never pile up. The shared WaterMarkUtil instance is given the current color, size
     * and alpha before each call to getMarkTextBitmap.
     */
    private suspend fun updateWatermark() {
        withContext(Dispatchers.IO) {
            val paint = Paint()
            oriListPath?.forEachIndexed { index, ori ->
                val original = cacheBitmap[ori] ?: run {
                    BitmapFactory.decodeFile(ori).also { cacheBitmap[ori] = it }
                }
                // A mutable ARGB_8888 copy is needed so the canvas can draw on it while the cached
                // original stays untouched.
                val copyBitmap = original.copy(Bitmap.Config.ARGB_8888, true)
                val watermarkBitmap = watermark?.let { text ->
                    watermarkUtil.apply {
                        mColor = Color.parseColor(currentColor)
                        mTextSize = currentTextSize
                        mAlpha = currentAlpha
                    }.getMarkTextBitmap(
                        this@WatermarkActivity, text,
                        copyBitmap.width, copyBitmap.height
                    )
                }
                // A null watermark leaves the whole block at the first picture, so no copy is
                // rewritten.
                watermarkBitmap ?: return@withContext
                val canvas = Canvas(copyBitmap)
                canvas.drawBitmap(watermarkBitmap, 0f, 0f, paint)
                // The copy is written as JPEG at quality 100, whatever its file extension.
                File(listPathCopy[index]).outputStream().use { copyBitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            }
        }
    }

    /**
     * Deletes the copies but leaves their folder. This also runs when the activity is recreated,
     * for example on rotation, and onCreate then copies the originals again.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Closed while the copies are still being made, the list is not set yet.
        if (::listPathCopy.isInitialized) listPathCopy.forEach {
            File(it).delete()
        }
    }

    companion object {
        private const val LIST_PATH_KEY = "list_path_k"
        private const val WATERMARK_KEY = "watermark_k"
        /**
         * The list order sets the indices that link each copy to its original.
         */
        fun getIntent(context: Context, list: List<String>, watermark: String): Intent {
            return Intent(context, WatermarkActivity::class.java).apply {
                putExtra(LIST_PATH_KEY, list.toTypedArray())
                putExtra(WATERMARK_KEY, watermark)
            }
        }
    }
}
