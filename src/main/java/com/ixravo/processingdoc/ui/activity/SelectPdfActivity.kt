/*
 * Lists PDF files found by the view model, lets the user tick several, and starts SortPdfActivity
 * with the absolute paths of the ticked files. In onCreate the scan runs on the IO dispatcher
 * inside lifecycleScope while a loading dialog is shown. The result then fills the adapter and
 * picks the list or the empty layout in the ViewSwitcher. Item clicks keep the confirm button's
 * label in step with the adapter's selected count. The confirm button refuses to continue while
 * nothing is selected.
 */
package com.ixravo.processingdoc.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.adapter.SelectDocAdapter
import com.ixravo.processingdoc.bean.selectedCount
import com.ixravo.processingdoc.viewmodel.SelectPdfViewModel
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 选择pdf文档界面
 */
class SelectPdfActivity : AppCompatActivity(R.layout.activity_select_pdf) {

    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    private val viewModel: SelectPdfViewModel by lazy {
        ViewModelProvider(this)[SelectPdfViewModel::class.java]
    }

    private val adapter: SelectDocAdapter by lazy {
        SelectDocAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<RecyclerView>(R.id.pdf_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.pdf_list).adapter = adapter

        // The label carries the current selection count, so with 3 items ticked it reads "合并(3)".
        // At zero it falls back to the bare label.
        adapter.itemOnClickListener = {
            if (adapter.data.selectedCount() == 0) {
                findViewById<TextView>(R.id.confirm_merge).text = "合并"
            } else {
                findViewById<TextView>(R.id.confirm_merge).text = "合并(${adapter.data.selectedCount()})"
            }
        }

        this.lifecycleScope.launch {
            loadingDialog.show()
            // The scan runs off the main thread. The code after withContext resumes on
            // lifecycleScope's main dispatcher, so touching the adapter and views there is
            // allowed.
            val data = withContext(Dispatchers.IO) {
                viewModel.scanPdfFile()
            }
            adapter.setData(data)

            // The switcher flips only when the shown view disagrees with the data. If the data is
            // empty and the list is showing, true xor false gives true, so showNext moves to the
            // empty layout. If the data is empty and the empty layout is already showing, true xor
            // true gives false, so nothing changes.
            if (data.isEmpty() xor (findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView == findViewById<View>(
                    R.id.emptyLayout
                ))) {
                findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
            }
            loadingDialog.dismiss()
        }
        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.cancel_merge).setOnClickListener {
            this@SelectPdfActivity.finish()
        }

        findViewById<TextView>(R.id.confirm_merge).setOnClickListener {
            if (adapter.data.selectedCount() == 0) {
                toast("请先选择需要合并的文件")
                return@setOnClickListener
            }

            // Only ticked items are kept, in adapter order, and that order is passed on as the
            // path list.
            val filterList = adapter.data.filter {
                it.isSelect
            }

            SortPdfActivity.start(filterList.map {
                it.file.absolutePath
            })
        }

    }


}
