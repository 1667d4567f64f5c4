/*
 * Shows the PDF paths passed in through the intent as a vertical list that the user reorders by
 * long-press drag, then merges them in that order into one PDF and opens it. The static start
 * method packs the paths into extras under a private key, and the lazy filePaths reads them back
 * when onCreate fills the adapter. TouchCallback forwards each drag step to the adapter's onMove,
 * so adapter.data holds the order the merge later reads. The merge runs in the activity's
 * lifecycle scope, with the file writing moved to the IO dispatcher while a loading dialog is
 * shown.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dylanc.longan.intentExtras
import com.dylanc.longan.topActivity
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.adapter.DocAdapter
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.file.DocConvertHelper
import com.ixravo.processingdoc.viewmodel.SelectPdfViewModel
import com.norritra.pdf.PDFCreateManage
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SortPdfActivity : AppCompatActivity(R.layout.activity_sord_pdf) {

    private val loadingDialog: ILoadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this@SortPdfActivity) }
    private val viewModel:SelectPdfViewModel by lazy{
        ViewModelProvider(this@SortPdfActivity)[SelectPdfViewModel::class.java]
    }
    private val adapter by lazy { DocAdapter() }


    /**
     * A missing extra gives an empty list, so the list has no rows and the merge button only shows
     * and closes its dialog.
     */
    private val filePaths by lazy { intentExtras<List<String>>(FILE_PATHS_KEY).value ?: emptyList() }



    companion object {
        private const val FILE_PATHS_KEY = "file_paths_k"
        /**
         * Starts from topActivity, so some activity must already be in the foreground; the list is
         * stored in the bundle under the same key that filePaths reads.
         */
        fun start(list: List<String>) {
            topActivity.startActivity(Intent(topActivity, SortPdfActivity::class.java).putExtras(
                bundleOf(FILE_PATHS_KEY to list)
            ))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<RecyclerView>(R.id.pdf_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.pdf_list).adapter = adapter
        // Each path is wrapped as a DocBean around a File, and the order of the extras is the
        // starting merge order.
        adapter.setData(filePaths.map {
            DocBean(File(it))
        })
        initListener()

        val callback = TouchCallback().apply {
            // The first argument is the dragged item's position and the second the target's, passed
            // straight to the adapter so its data order follows the drag.
            onMoveCall = { first, last ->
                adapter.onMove(first, last)
            }
        }
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(findViewById<RecyclerView>(R.id.pdf_list))
    }

    private fun initListener() {
        findViewById<TextView>(R.id.sort_ok).setOnClickListener {

            lifecycleScope.launch {
                loadingDialog.show()
                loadingDialog.setMessage("正在合并中...")
                // The first item after any drag-reordering names the output; with no paths passed
                // in there is nothing to merge.
                val firstName = adapter.data.firstOrNull()?.name ?: run {
                    loadingDialog.dismiss()
                    return@launch
                }
                // The output is named after the first item's name up to its first dot, so
                // "report.v2.pdf" gives "report".
                val pdf =
                    DocConvertHelper.createMergePdf(firstName.substringBefore("."))

                // Only the merge call leaves the main thread, and the path list is built there
                // from the adapter's current order.
                withContext(Dispatchers.IO) {
                    PDFCreateManage.mergePdf(
                        adapter.data.map { it.file.absolutePath },
                        pdf.absolutePath
                    )
                }

                // Runs back on the main thread after mergePdf returns, then hands the new file to
                // another app through the file provider.
                toast("合并成功")
                MyUtilFileProvider.otherOpenFile(this@SortPdfActivity, pdf)
                loadingDialog.dismiss()
            }


        }
    }


    class TouchCallback : ItemTouchHelper.Callback() {

        /**
         * The activity sets this in onCreate; while it is null, rows still move on screen but the
         * adapter data is not reordered.
         */
        var onMoveCall: ((Int, Int) -> Unit)? = null

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // vertical dragging only, no swipe
            return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        }

        /**
         * Each swap reports the two current adapter positions, once for every row the dragged item
         * crosses, and returning true lets the drag continue from the new position.
         */
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            iLog("发生了交换,viewHolder:${viewHolder.adapterPosition},target:${target.adapterPosition}")
            onMoveCall?.invoke(viewHolder.adapterPosition, target.adapterPosition)
            return true
        }

        /**
         * Only logs, since swiping is turned off in both the movement flags and
         * isItemViewSwipeEnabled.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            iLog("onSwiped:${viewHolder.adapterPosition}")
        }


        override fun isItemViewSwipeEnabled(): Boolean {
            return false
        }

        /**
         * A long press on any row starts the drag, so the rows need no separate drag handle.
         */
        override fun isLongPressDragEnabled(): Boolean {
            return true
        }

    }

}
