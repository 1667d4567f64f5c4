/*
 * Shows a list of picture files in a swipeable pager, runs text recognition on all of them and
 * gathers the results into one editable text field. The paths arrive as an intent extra set by
 * start. onCreate sets up the pager, its page counter and the action buttons, and recognition
 * begins when the callback registered with OCRManager.observeInit fires. Save, copy, translate and
 * share each read the field at click time, so they act on any edits the user has made. One loading
 * dialog covers both recognition and saving.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.shareText
import com.dylanc.longan.startActivity
import com.dylanc.longan.toast
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.norritra.baiduocr.OCRManager
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.iLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

class TakeIdentifyTextActivity : AppCompatActivity(R.layout.activity_take_identify_text) {

    /**
     * Nullable: every use goes through ?. or a null check, so a missing extra gives a pager with
     * zero pages and no recognition.
     */
    private val picPath by intentExtras<List<String>>(PIC_PATH_K)

    companion object {
        private const val PIC_PATH_K = "pic_path_k"

        // Stores the list under PIC_PATH_K, the same key that picPath reads.
        fun start(picPaths: List<String>) {
            startActivity<TakeIdentifyTextActivity>(
                PIC_PATH_K to picPaths
            )
        }
    }

    private val loadingDialog : ILoadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }

    /**
     * Runs when the instance is constructed, before onCreate, so OCRManager.init is called before
     * observeInit registers the recognition callback.
     */
    init {
        OCRManager.init(BaseConstant.application)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        OCRManager.observeInit(this) {
            startRecognize()
        }
        findViewById<TextView>(R.id.pic_page_txt).text = "1/${picPath?.size}"
        findViewById<ViewPager>(R.id.pic_view_pager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // position is zero-based, so with five pictures the third page shows "3/5".
                findViewById<TextView>(R.id.pic_page_txt).text = "${position + 1}/${picPath?.size}"
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
        findViewById<ViewPager>(R.id.pic_view_pager).adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val layout = LayoutInflater.from(container.context)
                    .inflate(R.layout.item_take_pic, container, false)
                // The adapter must add the page view to the container itself. The returned view is
                // also the key that isViewFromObject compares and destroyItem removes.
                container.addView(layout)
                layout.findViewById<ImageView>(R.id.take_pic).let {
                    Glide.with(it).load(picPath?.get(position)).into(it)
                }
                return layout
            }

            override fun getCount(): Int {
                return picPath?.size ?: 0
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                (obj as? View)?.let {
                    container.removeView(it)
                }
            }

            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }
        }
        initListener()

    }

    private fun initListener(){
        findViewById<TextView>(R.id.save_action).setOnClickListener {
            lifecycleScope.launch {
                loadingDialog.show()
                // Saving runs on the IO dispatcher. Dismissing the dialog, the toast and finish
                // run only after withContext returns, back on the main thread.
                withContext(Dispatchers.IO) {
                    val fileList = picPath?.map { File(it) }
                    fileList?.let {
                        ImageListToFileHelper.saveTextRecognize(
                            fileList,
                            findViewById<EditText>(R.id.recognize_result).text.toString()
                        )
                    }
                }
                loadingDialog.dismiss()
                toast("保存成功")
                finish()
            }
        }
        findViewById<LinearLayoutCompat>(R.id.copy_text).setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText(
                "图片识别结果",
                findViewById<EditText>(R.id.recognize_result).text.toString()
            )
            clipboard.setPrimaryClip(clipData)
            toast("复制成功")
        }
        findViewById<LinearLayoutCompat>(R.id.translate_text).setOnClickListener {
            TextTranslateActivity.start(findViewById<EditText>(R.id.recognize_result).text.toString())
        }
        findViewById<LinearLayoutCompat>(R.id.share_text).setOnClickListener {
            shareText(findViewById<EditText>(R.id.recognize_result).text.toString())
        }
    }

    private fun startRecognize(){
        // A missing or empty list returns before the dialog is shown, so no dialog is left open.
        if(picPath.isNullOrEmpty()){
            toast("文件路径为空")
            return
        }
        lifecycleScope.launch {
            loadingDialog.show()
            // Each async below inherits the main dispatcher of lifecycleScope, so appends to this
            // builder and to the result field happen on the main thread. Text is appended in the
            // order the recognitions complete, not necessarily in picture order.
            val errorStr = StringBuilder()
            // Recognize all pictures concurrently, then wait for every result
            picPath?.mapIndexed { index, path ->
                async {
                    val bean = OCRManager.textRecognize(path)
                    if (bean.isSuccess) {
                        findViewById<EditText>(R.id.recognize_result).append(bean.data?.text)
                        findViewById<EditText>(R.id.recognize_result).append("\n\n")
                    } else {
                        // index + 1 gives the picture's 1-based position, e.g. the path at index 1
                        // is reported as picture 2.
                        errorStr.append("第${index + 1}张翻译失败，错误信息:")
                        errorStr.append(bean.msg)
                        errorStr.append("\n")
                    }
                }
            }?.forEach {
                // Awaiting every deferred ensures the error summary and the dialog dismissal
                // happen only after all recognitions have finished.
                it.await()
            }
            // All failures are reported together as one combined message, both logged and toasted.
            // When every picture succeeds, nothing is shown.
            if (errorStr.isNotEmpty()) {
                iLog(errorStr.toString())
                toast(errorStr.toString())
            }
            loadingDialog.dismiss()
        }
    }
}
