/*
 * Base list screen for subclasses, which load their own data. They call showLoadingData, then end
 * with setDocData, showEmptyData or showError. Row taps are passed on to the public
 * itemOnClickListener.
 */
package com.ixravo.processingdoc.ui.fragment

import android.view.View
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.adapter.DocAdapter
import com.ixravo.processingdoc.bean.DocBean
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.android.synthetic.main.fragment_file.*
import kotlinx.android.synthetic.main.fragment_file.view.*

open class FileFragment : Fragment(R.layout.fragment_file) {

    private val adapter by lazy { DocAdapter() }

    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog()
            .create(requireContext())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().docRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        requireView().docRecyclerView.adapter = adapter

        // The property is read at tap time, so a host may assign it before or after the view
        // exists.
        adapter.itemOnClickListener = {
            itemOnClickListener?.invoke(it)
        }
    }

    protected fun showLoadingData() {
        loadingDialog.show()
    }

    protected fun setDocData(list: List<DocBean>) {
        loadingDialog.dismiss()
        adapter.setData(list)
        // Flip only when the shown page doesn't match whether the list is empty
        if (list.isEmpty() xor (viewSwitcher.currentView == emptyLayout)) {
            viewSwitcher.showNext()
        }
    }

    // Unlike setDocData, this neither dismisses the loading dialog nor changes the page.
    protected fun showError(msg: String) {
        emptyText.text = msg
        toast(msg)
    }

    // The empty list makes setDocData dismiss the loading dialog and turn to the empty page, which
    // now shows msg.
    protected fun showEmptyData(msg: String) {
        emptyText.text = msg
        setDocData(listOf())
    }

    // Left null, row taps do nothing.
    var itemOnClickListener: ((DocBean) -> Unit)? = null
}
