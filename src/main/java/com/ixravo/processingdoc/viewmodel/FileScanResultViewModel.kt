/*
 * Publishes the directories held in ImageListToFileHelper.docScanDirList as DocBean items and
 * filters the last published list by keyword.
 */
package com.ixravo.processingdoc.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.telnolin.myutils.bean.ResponseBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FileScanResultViewModel : ViewModel() {

    val fileScanState = MutableLiveData<ResponseBean<List<DocBean>>>()


    fun filterPicFile(keyword: String): List<DocBean> {
        // Case-insensitive substring match; the result is empty when nothing has been posted.
        return (fileScanState.value?.data ?: emptyList()).filter {
            it.name.contains(keyword, true)
        }
    }

    suspend fun startScanDocConvert() {
        fileScanState.value = ResponseBean.loading()
        withContext(Dispatchers.IO) {
            // A null docScanDirList is published as an empty list rather than as an error.
            fileScanState.postValue(
                ResponseBean.okData(ImageListToFileHelper.docScanDirList?.map {
                    DocBean(it)
                } ?: emptyList())
            )
        }
    }


}
