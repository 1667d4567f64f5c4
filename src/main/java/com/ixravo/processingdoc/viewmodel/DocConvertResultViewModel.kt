/*
 * Loads two file lists for the result screens: converted documents from DocConvertHelper.path and
 * scanned pictures from picScanFileResultDir. Each is wrapped as DocBean and sorted newest first.
 * Each start method sets loading on the calling thread, works on the IO dispatcher, then posts the
 * sorted list. filterPicFile searches only the last posted picture data.
 */
package com.ixravo.processingdoc.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.file.DocConvertHelper
import com.ixravo.processingdoc.file.FileUtils
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.telnolin.myutils.bean.ResponseBean
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DocConvertResultViewModel : ViewModel() {

    val docConvertFileScanState = MutableLiveData<ResponseBean<List<DocBean>>>()

    val picFileScanState = MutableLiveData<ResponseBean<List<DocBean>>>()


    fun filterPicFile(keyword: String): List<DocBean> {
        // When no data has been posted the filter yields an empty list; names match without regard
        // to case.
        return (picFileScanState.value?.data ?: emptyList()).filter {
            it.name.contains(keyword, true)
        }
    }

    suspend fun startScanDocConvert() {
        docConvertFileScanState.value = ResponseBean.loading()
        withContext(Dispatchers.IO) {
            val result = ArrayList<File>()
            // listFiles returns null for a missing or unreadable directory, which leaves the list
            // empty; only direct children are taken, subdirectories included.
            File(DocConvertHelper.path).listFiles()?.forEach {
                result.add(it)
            }
            docConvertFileScanState.postValue(
                ResponseBean.okData(result.map { DocBean(it) }.sortedBy { -it.file.lastModified() })
            )
        }
    }

    suspend fun startScanPicScan(filterAction: ((File) -> Boolean)? = null) {
        picFileScanState.value = ResponseBean.loading()
        withContext(Dispatchers.IO) {
            // A null filterAction is handed to FileUtils.scanFile unchanged.
            val result = FileUtils.scanFile(listOf(ImageListToFileHelper.picScanFileResultDir.absolutePath), filterAction)
            picFileScanState.postValue(
                ResponseBean.okData(result.map { DocBean(it) }.sortedBy { -it.file.lastModified() })
            )
        }
    }
}
