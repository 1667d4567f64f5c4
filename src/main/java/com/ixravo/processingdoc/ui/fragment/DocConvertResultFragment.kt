/*
 * Shows the converted-document list and the actions on each row. On every resume it asks the view
 * model to rescan. The observed scan state drives the screen: while the scan is unfinished the
 * loading dialog shows, and a finished scan either fills the adapter or shows an error. Row taps
 * open a folder in SeeDirActivity or hand a file to another app. The settings tap fills one shared
 * bottom dialog with share, rename and delete, and each of those dismisses it.
 */
package com.ixravo.processingdoc.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.adapter.DocResultAdapter
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.dialog.RenameDialog
import com.ixravo.processingdoc.ui.SaveLocation
import com.ixravo.processingdoc.ui.activity.DocConvertListActivity
import com.ixravo.processingdoc.ui.activity.FileScanListActivity
import com.ixravo.processingdoc.ui.activity.SeeDirActivity
import com.ixravo.processingdoc.viewmodel.DocConvertResultViewModel
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.createDialog
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.android.synthetic.main.dialog_doc_setting.*
import kotlinx.android.synthetic.main.fragment_doc_convert_result.*
import kotlinx.android.synthetic.main.fragment_doc_convert_result.view.*
import kotlinx.coroutines.launch

class DocConvertResultFragment : Fragment(R.layout.fragment_doc_convert_result) {

    /**
     * Scoped to this fragment, so the scan state outlives configuration changes and the new view
     * re-observes the latest value.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(DocConvertResultViewModel::class.java)
    }

    private val adapter by lazy { DocResultAdapter() }

    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog()
            .create(requireContext())
    }

    /**
     * One instance serves every row: each settings tap rebinds its text and click listeners to the
     * tapped bean, replacing the previous row's handlers. It spans the full width and sits at the
     * bottom.
     */
    private val docSettingDialog by lazy {
        createDialog(R.layout.dialog_doc_setting).apply {
            window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window?.setGravity(Gravity.BOTTOM)
        }
    }

    /**
     * Shared across rows; setFile supplies the target file and the callback before each show.
     */
    private val renameDialog by lazy {
        RenameDialog(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.docConvertRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        view.docConvertRecyclerView.adapter = adapter

        // Bound to viewLifecycleOwner so the observer is dropped with the view. A successful scan
        // with null data is shown as an empty list, which switches to the empty page.
        viewModel.docConvertFileScanState.observe(viewLifecycleOwner) {
            if (it.isAccomplish) {
                if (it.isSuccess) {
                    setDocData(it.data ?: listOf())
                } else {
                    showError(it.msg ?: "扫描失败")
                }
            } else {
                loadingDialog.show()
            }
        }

        initListener()
    }

    override fun onResume() {
        super.onResume()
        // Runs in lifecycleScope, so it is cancelled when the fragment is destroyed. Rescanning
        // here makes the list current again after returning from any activity this screen starts.
        lifecycleScope.launch {
            viewModel.startScanDocConvert()
        }
    }

    private fun initListener() {
        // Evaluated once when the view is created, so a change in the scan list's data shows only
        // after the view is rebuilt.
        requireView().fileScanFile.isVisible = !FileScanListActivity.isEmptyData()
        requireView().fileScanFileLabel.text = SaveLocation.PicScan.label
        requireView().fileScanFile.setOnClickListener {
            startActivity(Intent(requireContext(), FileScanListActivity::class.java))
        }

        requireView().scanPicFileLabel.text = SaveLocation.PicToDoc.label
        requireView().scanPicFile.setOnClickListener {
            startActivity(Intent(requireContext(), DocConvertListActivity::class.java))
        }

        adapter.settingOnClickListener = { docBean ->
            docSettingDialog.apply {
                docIcon.setImageResource(docBean.icon)
                docTitle.text = docBean.name
                docSize.text = docBean.fileSize
                docDate.text = docBean.date
                shareItem.setOnClickListener {
                    MyUtilFileProvider.otherOpenFile(requireContext(), docBean.file)
                    docSettingDialog.dismiss()
                }
                renameItem.setOnClickListener {
                    // On success the row's bean is swapped for a new DocBean built from the
                    // renamed file.
                    renameDialog.setFile(docBean.file) { newFile ->
                        adapter.replace(docBean, DocBean(newFile))
                    }
                    // The settings dialog is closed before the rename dialog opens, so only one is
                    // on screen.
                    docSettingDialog.dismiss()
                    renameDialog.show()
                }
                deleteItem.setOnClickListener {
                    // A folder goes with its contents; the row stays when the delete fails.
                    if (docBean.file.deleteRecursively()) adapter.notifyItemRemoved(docBean) else toast("删除失败")
                    docSettingDialog.dismiss()
                }
            }.show()
        }

        // Folders open in SeeDirActivity by absolute path; any other file goes to an external app
        // through the file provider.
        adapter.itemOnClickListener = {
            if (it.file.isDirectory) {
                SeeDirActivity.start(it.file.absolutePath)
            } else {
                MyUtilFileProvider.otherOpenFile(requireContext(), it.file)
            }
        }
    }

    /**
     * Example: an empty list while the list page shows gives true xor false, so it flips to the
     * empty page. A non-empty list while the empty page shows gives false xor true, so it flips
     * back.
     */
    private fun setDocData(list: List<DocBean>) {
        loadingDialog.dismiss()
        adapter.setData(list)
        // Flip only when the shown page doesn't match whether the list is empty
        if (list.isEmpty() xor (viewSwitcher.currentView == emptyLayout)) {
            viewSwitcher.showNext()
        }
    }

    /**
     * Leaves the switcher as it is, so the message in emptyText is visible only if the empty page
     * is already showing.
     */
    private fun showError(msg: String) {
        loadingDialog.dismiss()
        emptyText.text = msg
        toast(msg)
    }
}
