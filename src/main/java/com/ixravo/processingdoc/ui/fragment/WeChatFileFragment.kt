/*
 * Shows the WeChat document list held by the activity-scoped FileConvertViewModel. Each result it
 * emits switches the screen between loading, list and error states.
 */
package com.ixravo.processingdoc.ui.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.ixravo.processingdoc.viewmodel.FileConvertViewModel

class WeChatFileFragment : FileFragment() {

    /**
     * Scoping to requireActivity() makes this fragment share one FileConvertViewModel instance
     * with other fragments of the same activity.
     */
    private val viewModel: FileConvertViewModel by lazy {
        ViewModelProvider(requireActivity()).get(
            FileConvertViewModel::class.java
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.observeWechat(viewLifecycleOwner) {
            when {
                // A null result is ignored and the current display stays as it is.
                it == null -> {
                    return@observeWechat
                }
                it.isLoading() -> {
                    showLoadingData()
                }
                it.isSuccess -> {
                    // A success whose data is null is shown as an empty list.
                    setDocData(it.data ?: emptyList())
                }
                else -> {
                    // Any other state falls back to a fixed error text when the result carries no
                    // message.
                    showError(it.msg ?: "出错了")
                }
            }
        }
    }
}
