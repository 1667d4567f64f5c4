/*
 * Shows the folders produced by a document scan as a searchable list, and lets the user open,
 * rename or delete each one. On creation it starts the view model's scan and observes its state.
 * Unfinished states show a loading dialog, and finished ones either feed the list through
 * setDocData or report the error. Search text goes through the view model's filter and then down
 * the same setDocData path. Per-item actions come from two adapter callbacks wired in
 * initListener, which reuse one lazily built bottom dialog for the settings menu.
 */
package com.ixravo.processingdoc.ui.activity

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.adapter.DirFileAdapter
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.dialog.RenameDialog
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.ixravo.processingdoc.viewmodel.FileScanResultViewModel
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.createDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast

import kotlinx.android.synthetic.main.activity_file_scan_list.*
import kotlinx.coroutines.launch

class FileScanListActivity : AppCompatActivity(R.layout.activity_file_scan_list) {

    companion object {
        /**
         * True when the helper's shared scan directory list is null or has no entries; it reads
         * that list directly, not this activity's view model.
         */
        fun isEmptyData() = ImageListToFileHelper.docScanDirList.isNullOrEmpty()
    }

    private val viewModel: FileScanResultViewModel by lazy {
        ViewModelProvider(this).get(FileScanResultViewModel::class.java)
    }

    internal val adapter: DirFileAdapter by lazy { DirFileAdapter() }

    private val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }

    /**
     * Built once on first use and reused for every item; the window is set to full width with
     * content height and pinned to the bottom of the screen.
     */
    private val docSettingDialog: Dialog by lazy {
        createDialog(this, R.layout.dialog_doc_setting).apply {
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            window?.setGravity(Gravity.BOTTOM)
        }
    }

    private val renameDialog by lazy { RenameDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        scanPicRecyclerView.layoutManager = LinearLayoutManager(this)
        scanPicRecyclerView.adapter = adapter

        // The scan runs inside lifecycleScope, so the coroutine is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            viewModel.startScanDocConvert()
        }

        // Any state that is not yet accomplished shows the loading dialog; a finished one
        // dismisses it, via setDocData or showError.
        viewModel.fileScanState.observe(this) {
            if (it.isAccomplish) {
                if (it.isSuccess) {
                    setDocData(it.data ?: emptyList())
                } else {
                    // On failure the loading dialog is closed and the list is left unchanged; the
                    // empty text and a toast report the error.
                    showError(it.msg ?: "扫描失败")
                }
            } else {
                loadingDialog.show()
            }
        }

        initListener()

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

            // Each edit re-filters; a null Editable is treated as an empty query, and setDocData
            // also refreshes the count label and the empty or list page.
            override fun afterTextChanged(s: Editable?) {
                setDocData(viewModel.filterPicFile(s?.toString() ?: ""))
            }

        })
    }

    private fun initListener() {
        // Every settings tap rebinds the shared dialog's views and replaces its row listeners, so
        // each listener acts on the item last tapped rather than one from an earlier opening.
        adapter.settingOnClickListener = { docBean: DocBean ->
            docSettingDialog.findViewById<ImageView>(R.id.docIcon).let {
                Glide.with(it).load(docBean.getFirstPic()).into(it)
            }

            docSettingDialog.findViewById<TextView>(R.id.docTitle).text = docBean.name
            docSettingDialog.findViewById<TextView>(R.id.docSize).text = "${docBean.getFileCount()}张"
            docSettingDialog.findViewById<TextView>(R.id.docDate).text = docBean.date

            docSettingDialog.findViewById<LinearLayoutCompat>(R.id.shareItem).visibility = View.GONE

            docSettingDialog.findViewById<LinearLayoutCompat>(R.id.shareItem)
                .setOnClickListener {
                    MyUtilFileProvider.otherOpenFile(this, docBean.file)
                    docSettingDialog.dismiss()
                }

            docSettingDialog.findViewById<LinearLayoutCompat>(R.id.renameItem)
                .setOnClickListener {
                    // The rename callback builds a new DocBean from the value it receives and
                    // swaps it into the adapter in place of the old item.
                    renameDialog.setFile(docBean.file) {
                        adapter.replace(docBean, DocBean(it))
                    }
                    docSettingDialog.dismiss()
                    renameDialog.show()
                }

            docSettingDialog.findViewById<LinearLayoutCompat>(R.id.deleteItem)
                .setOnClickListener {
                    // Direct children are removed first because File.delete only succeeds on an
                    // empty directory; a null listFiles result skips that step.
                    docBean.file.listFiles()?.forEach { it.delete() }
                    docBean.file.delete()
                    adapter.notifyItemRemoved(docBean)
                    docSettingDialog.dismiss()
                }

            docSettingDialog.show()
        }

        // Only direct children ending in .jpg or .png, ignoring case, are kept; if the folder is
        // gone or holds none, a toast is shown instead of opening the next screen with their
        // absolute paths.
        adapter.itemOnClickListener = {
            val childList = it.file.listFiles()?.filter { file ->
                file.name.endsWith(".jpg", true) || file.name.endsWith(".png", true)
            } ?: emptyList()
            if (childList.isEmpty()) {
                toast("该文件夹下文件被删除")
            } else {
                startActivity(
                    PictureToDocActivity.getFileScanIntent(this, childList.map { it.absolutePath }, true)
                )
            }
        }
    }

    private fun setDocData(data: List<DocBean>) {
        scanPicCount.text = "扫描文件（${data.size}）"
        loadingDialog.dismiss()
        adapter.setData(data)
        // Flip to the empty view or back when the shown page doesn't match the data
        if (data.isEmpty() xor (viewSwitcher.currentView == emptyLayout)) {
            // For example, empty data while the list page is showing gives true xor false, so the
            // switcher moves to the empty page; non-empty data on the list page gives false xor
            // false, so it stays.
            viewSwitcher.showNext()
        }
    }

    private fun showError(desc: String) {
        loadingDialog.dismiss()
        emptyText.text = desc
        toast(desc)
    }
}
