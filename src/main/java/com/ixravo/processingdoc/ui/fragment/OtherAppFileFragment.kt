/*
 * Lists documents from other apps, fed by the activity-scoped FileConvertViewModel that other
 * fragments of the activity share; each state maps to FileFragment's loading, list or error
 * display.
 */
package com.ixravo.processingdoc.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.ixravo.processingdoc.viewmodel.FileConvertViewModel

class OtherAppFileFragment : FileFragment() {
    private val viewModel by lazy {
        ViewModelProvider(requireActivity()).get(FileConvertViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.observeOther(viewLifecycleOwner) { docData ->
            if (docData == null) return@observeOther
            if (docData.isLoading())
                showLoadingData()
            else if (docData.isSuccess)
                setDocData(docData.data ?: emptyList())
            else
                showError(docData.msg ?: "出错了")
        }
    }
}
