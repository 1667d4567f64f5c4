/*
 * Shows the given pictures in a ViewPager and translates them one by one, replacing each page with
 * its translated bitmap as the result arrives. translate cancels any earlier run, clears results
 * and walks the pictures in order, loading each bitmap on the IO dispatcher. It runs at start and
 * after every language choice. The export button saves the pages that have data through the view
 * model and shares the files with the chosen app. results is the state shared by the adapter,
 * translate and export.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.dylanc.longan.toast
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.TranslateHelper
import com.ixravo.processingdoc.bean.LanguageEnum
import com.ixravo.processingdoc.bean.TranslateBean
import com.ixravo.processingdoc.dialog.AppType
import com.ixravo.processingdoc.dialog.LanguageDialog
import com.ixravo.processingdoc.dialog.OutFileDialog
import com.ixravo.processingdoc.viewmodel.TakeTranslateViewModel
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Translates each picture into the language chosen in LanguageDialog and shows the translation
 * drawn over it; OutFileDialog exports the results and shares them.
 */
class TakeTranslateActivity : AppCompatActivity(R.layout.activity_take_translate) {
    companion object {
        private const val PATHS_K = "paths_k"

        fun getIntent(context: Context, paths: List<String>): Intent =
            Intent(context, TakeTranslateActivity::class.java).putStringArrayListExtra(PATHS_K, ArrayList(paths))
    }

    /**
     * Without the paths extra the list is empty, so the pager has no pages and translate does
     * nothing.
     */
    private val paths by lazy { intent.getStringArrayListExtra(PATHS_K).orEmpty() }
    private val viewModel by lazy { ViewModelProvider(this).get(TakeTranslateViewModel::class.java) }

    /** One entry a page; null while that page is being translated. */
    private val results by lazy { arrayOfNulls<ResponseBean<TranslateBean>>(paths.size) }
    private val languageDialog by lazy { LanguageDialog(this) }
    private val outFileDialog by lazy { OutFileDialog(this) }
    private val loadingDialog: ILoadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }
    /**
     * Starts at ZH; the source language is always sent as auto.
     */
    private var targetLanguage = LanguageEnum.ZH
    /**
     * The running translation, which translate cancels before starting a new one.
     */
    private var job: Job? = null

    private val adapter = object : PagerAdapter() {
        override fun getCount() = paths.size

        // instantiateItem returns the page view itself, so a page is matched by identity.
        override fun isViewFromObject(view: View, obj: Any) = view == obj

        // Pages are rebuilt on every notify, so finished translations replace the originals.
        override fun getItemPosition(obj: Any) = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = layoutInflater.inflate(R.layout.item_tip_take_translate, container, false)
            container.addView(page)
            // A null result shows the original picture with the layout's default status text. A
            // success hides the text, and a failure shows its message. The translated bitmap
            // replaces the original whenever data holds one.
            val result = results[position]
            val bitmap = result?.data?.bitmap
            page.findViewById<ImageView>(R.id.take_pic).let {
                if (bitmap != null) it.setImageBitmap(bitmap) else Glide.with(it).load(paths[position]).into(it)
            }
            page.findViewById<TextView>(R.id.take_text).run {
                visibility = if (result?.isSuccess == true) View.GONE else View.VISIBLE
                if (result != null) text = result.msg
            }
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pageText = findViewById<TextView>(R.id.pic_page_txt)
        // The indicator is 1-based, and onPageSelected keeps it in step with the pager.
        pageText.text = "1/${paths.size}"
        findViewById<ViewPager>(R.id.pic_view_pager).run {
            adapter = this@TakeTranslateActivity.adapter
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                override fun onPageSelected(position: Int) {
                    pageText.text = "${position + 1}/${paths.size}"
                }
            })
        }
        findViewById<View>(R.id.closeTake).setOnClickListener { finish() }
        findViewById<View>(R.id.tagLanguage).setOnClickListener {
            languageDialog.show {
                targetLanguage = it
                findViewById<ImageView>(R.id.targetLanguageIcon).setImageResource(it.icon)
                findViewById<TextView>(R.id.targetLanguageText).text = it.countryName
                translate()
            }
        }
        findViewById<View>(R.id.toOutFile).setOnClickListener {
            // Only pages with data are exported, in page order; pages that failed or are still
            // being translated are skipped, so there can be fewer files than pictures.
            val beans = results.mapNotNull { it?.data }
            if (beans.isEmpty()) {
                toast("暂无翻译结果")
                return@setOnClickListener
            }
            outFileDialog.show { format, app ->
                lifecycleScope.launch {
                    loadingDialog.show()
                    // Falls back to the app cache when the share folder is unavailable.
                    val dir = MyUtilFileProvider.createOrGetShareDir("图片翻译") ?: cacheDir
                    val files = withContext(Dispatchers.IO) { viewModel.save(beans, format, dir) }
                    loadingDialog.dismiss()
                    share(files, app)
                }
            }
        }
        translate()
    }

    private fun translate() {
        // Cancelling first and clearing results keeps an earlier language's pages out of the new
        // run; the notify shows the originals again at once.
        job?.cancel()
        results.fill(null)
        adapter.notifyDataSetChanged()
        job = lifecycleScope.launch {
            // Pages are translated sequentially, so page i+1 starts only after page i's result is
            // stored.
            paths.forEachIndexed { i, path ->
                val bitmap = withContext(Dispatchers.IO) { viewModel.getOriBitmap(path) }
                val result = TranslateHelper.bitmapTranslate2(LanguageEnum.auto.code, targetLanguage.code, bitmap)
                // A language change meanwhile has started a new run; this result is stale.
                ensureActive()
                // Each page is stored and redrawn as soon as it finishes, while later pages are
                // still pending.
                results[i] = result
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun share(files: List<File>, app: AppType) {
        // Each file becomes a content Uri, and the flag below grants the receiver read access to
        // it.
        val uris = ArrayList(files.map { MyUtilFileProvider.getFileUri(it) })
        // One file goes out as a single EXTRA_STREAM with ACTION_SEND; for example, two files go
        // as a list with ACTION_SEND_MULTIPLE.
        val intent = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
            .setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (uris.size == 1) intent.putExtra(Intent.EXTRA_STREAM, uris[0])
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        when (app) {
            // A set package sends the files straight to that app; if the app is missing,
            // startActivity throws the exception caught below.
            AppType.wechat -> intent.setPackage("com.tencent.mm")
            AppType.qq -> intent.setPackage("com.tencent.mobileqq")
            AppType.other -> {}
        }
        try {
            // Only the other choice shows the system chooser.
            startActivity(if (app == AppType.other) Intent.createChooser(intent, "分享") else intent)
        } catch (e: ActivityNotFoundException) {
            toast("未安装该应用")
        }
    }
}
