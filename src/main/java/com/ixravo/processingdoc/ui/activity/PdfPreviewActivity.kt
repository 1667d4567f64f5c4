/*
 * Shows the pages of a PDF file, whose path comes in as an intent extra, as a vertical list of
 * rendered images. With no path, the view switcher moves to the empty layout and nothing else
 * happens. Otherwise the document is opened first with an empty password and then through repeated
 * password prompts in a coroutine. Only a successful open installs an adapter, whose item count is
 * the page count and whose rows render their pages on the IO dispatcher. The companion's start
 * launches the screen from the current top activity.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dylanc.longan.topActivity
import com.dylanc.longan.intentExtras
import com.dylanc.longan.toast
import com.norritra.pdf.PdfFilePreview
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.dialog.InputPasswordDialog
import com.telnolin.myutils.base.BaseViewHolder
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PdfPreviewActivity : AppCompatActivity(R.layout.activity_pdf_preview) {
    /**
     * Null when the launching intent lacks FILE_PATH_KEY, which start always supplies.
     */
    private val filePath by intentExtras<String>(FILE_PATH_KEY)

    private val loadingDialog: ILoadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = findViewById<RecyclerView>(R.id.pdf_recycler_view)
        recyclerView.layoutManager =
            LinearLayoutManager(this)

        val path = filePath
        findViewById<TextView>(R.id.emptyText).text = "没有解析到PDF内容"
        if (path == null) {
            // Advance only when the empty layout is not already showing, because showNext cycles
            // through the children and an unconditional call could switch away from the empty
            // view.
            if (findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView != findViewById<View>(R.id.emptyLayout)) {
                findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
            }
            return
        }

        val pdfPreview = PdfFilePreview(path)
        // An empty password is tried first so unprotected files open without a prompt, and its
        // result decides whether the loop below runs at all.
        var isSuccess = pdfPreview.openDocument("", {})
        lifecycleScope.launch {
            // Keep asking for a password until the document opens or the user gives up
            while (!isSuccess) {
                val inputPasswordDialog = InputPasswordDialog(this@PdfPreviewActivity)
                inputPasswordDialog.setCancelable(false)
                val password = inputPasswordDialog.inputPassword()
                inputPasswordDialog.show()
                // A null password ends the loop with isSuccess still false, so loadPdf is never
                // called and the list is left without an adapter.
                if (password != null) {
                    isSuccess = pdfPreview.openDocument(password) {
                        toast(it)
                    }
                } else {
                    break
                }
            }
            if (isSuccess) {
                loadPdf(pdfPreview)
            }
        }

    }

    /**
     * Sets the RecyclerView's adapter and expects pdfPreview to be opened already, since both the
     * page count and the page bitmaps come from it.
     */
    internal fun loadPdf(pdfPreview: PdfFilePreview) {

        val adapter = object : RecyclerView.Adapter<BaseViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
                val imageView = ImageView(parent.context)
                return BaseViewHolder(imageView)
            }

            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                // Pages are rendered off the main thread, one at a time; the bitmap is set back on
                // the main thread, if the row still shows that page.
                lifecycleScope.launch(Dispatchers.IO) {
                    // Several bind coroutines can run at once on the IO pool, and locking on
                    // pdfPreview makes their getPage calls run one after another.
                    val page = synchronized(pdfPreview) { pdfPreview.getPage(position) }
                    withContext(Dispatchers.Main) {
                        // A recycled holder may now stand for another position: for example, a row
                        // bound for page 3 is rebound to page 9 while page 3 is still rendering.
                        // This check drops the stale bitmap.
                        if (holder.itemView is ImageView && holder.adapterPosition == position) {
                            (holder.itemView as ImageView).setImageBitmap(page)
                        }
                    }
                }
            }

            override fun getItemCount(): Int = pdfPreview.numberOfPages
        }
        findViewById<RecyclerView>(R.id.pdf_recycler_view).adapter = adapter
    }

    companion object {
        private const val FILE_PATH_KEY = "file_path_k"
        /**
         * Uses the current top activity as the context, so one must be present.
         */
        fun start(filePath: String) {
            Intent(topActivity, PdfPreviewActivity::class.java).putExtras(
                bundleOf(
                    FILE_PATH_KEY to filePath
                )
            ).also {
                topActivity.startActivity(it)
            }
        }
    }
}
