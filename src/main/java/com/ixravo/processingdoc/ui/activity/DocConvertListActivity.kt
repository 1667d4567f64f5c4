/*
 * Lists the documents found by a view-model scan, with a search box to filter them and a bottom
 * dialog to share, rename or delete each one. onCreate launches the scan and observes its state
 * LiveData. Both scan results and search results go through setDocData, which updates the count
 * label, the adapter and the empty-or-list switch. Tapping a row opens its file in another app;
 * tapping its settings button fills the shared setting dialog for that item.
 */
package com.ixravo.processingdoc.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.adapter.DocResultAdapter
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.dialog.RenameDialog
import com.ixravo.processingdoc.viewmodel.DocConvertResultViewModel
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.createDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.android.synthetic.main.activity_doc_convert_list.*
import kotlinx.android.synthetic.main.dialog_doc_setting.*
import kotlinx.coroutines.launch

class DocConvertListActivity : AppCompatActivity(R.layout.activity_doc_convert_list) {
    /**
     * The ViewModelProvider scoped to this activity returns the same view model across
     * configuration changes.
     */
    private val viewModel by lazy { ViewModelProvider(this)[DocConvertResultViewModel::class.java] }
    private val adapter by lazy { DocResultAdapter() }
    private val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }
    /**
     * The dialog is built once and reused for every item, so the click listeners set below replace
     * those set for the previous item.
     */
    private val docSettingDialog by lazy {
        createDialog(this, R.layout.dialog_doc_setting).apply {
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window?.setGravity(Gravity.BOTTOM)
        }
    }
    private val renameDialog by lazy { RenameDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scanPicRecyclerView.layoutManager = LinearLayoutManager(this)
        scanPicRecyclerView.adapter = adapter
        lifecycleScope.launch { viewModel.startScanPicScan() }
        // The dialog shows while the scan is unfinished and is dismissed through setDocData or,
        // on a failed scan, showError.
        viewModel.picFileScanState.observe(this) { responseBean ->
            if (responseBean.isAccomplish) {
                if (responseBean.isSuccess) {
                    setDocData(responseBean.data ?: emptyList())
                } else {
                    showError(responseBean.msg ?: "扫描失败")
                }
            } else {
                loadingDialog.show()
            }
        }
        initListener()
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // A null Editable is filtered as an empty string, and the result replaces the
                // adapter's whole list.
                setDocData(viewModel.filterPicFile(s?.toString() ?: ""))
            }
        })
    }

    private fun initListener() {
        adapter.settingOnClickListener = { docInfo ->
            docSettingDialog.apply {
                docIcon.setImageResource(docInfo.icon)
                docTitle.text = docInfo.name
                docSize.text = docInfo.fileSize
                docDate.text = docInfo.date
                shareItem.setOnClickListener {
                    MyUtilFileProvider.otherOpenFile(this@DocConvertListActivity, docInfo.file)
                    docSettingDialog.dismiss()
                }
                renameItem.setOnClickListener {
                    // The callback swaps the old bean for one built from the renamed file.
                    renameDialog.setFile(docInfo.file) { newFile ->
                        adapter.replace(docInfo, DocBean(newFile))
                    }
                    // The setting dialog is closed before the rename dialog opens, so the two
                    // never show together.
                    docSettingDialog.dismiss()
                    renameDialog.show()
                }
                deleteItem.setOnClickListener {
                    // The row stays when the file cannot be deleted.
                    if (docInfo.file.delete()) adapter.notifyItemRemoved(docInfo) else toast("删除失败")
                    docSettingDialog.dismiss()
                }
            }.show()
        }
        adapter.itemOnClickListener = {
            MyUtilFileProvider.otherOpenFile(this, it.file)
        }
    }

    private fun setDocData(docsList: List<DocBean>) {
        // The count shows the size of the list being displayed, so after a search it counts only
        // the matches.
        scanPicCount.text = "图片管理库（${docsList.size}）"
        loadingDialog.dismiss()
        adapter.setData(docsList)
        // Show the empty layout only while the list is empty
        if (docsList.isEmpty().xor(viewSwitcher.currentView === emptyLayout)) {
            viewSwitcher.showNext()
        }
    }

    /**
     * The adapter data and the switcher are left unchanged; the message replaces the empty-layout
     * text and is also shown as a toast.
     */
    private fun showError(msg: String) {
        loadingDialog.dismiss()
        emptyText.text = msg
        toast(msg)
    }
}
