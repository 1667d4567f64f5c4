/*
 * Scans external storage for PDF files and publishes them as DocBean items, walking from the
 * storage root, matching any pdf suffix case-insensitively and skipping the app download
 * directory.
 */
package com.ixravo.processingdoc.viewmodel

import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.file.FileUtils
import com.ixravo.processingdoc.file.Format
import com.telnolin.myutils.BaseConstant

class SelectPdfViewModel : ViewModel() {
    val listData = MutableLiveData<List<DocBean>>()

    fun scanPdfFile(): List<DocBean> {
        val rootPath = Environment.getExternalStorageDirectory().absolutePath

        val files =
            FileUtils.scanFile(
                listOf(rootPath),
                { file -> Format.pdf.suffix.any { suffix -> file.name.endsWith(suffix, true) } },
                { it.absolutePath != BaseConstant.appDownloadPath })
                .map { DocBean(it) }
        // Using postValue lets this scan run off the main thread, and the same list is also
        // returned to the caller.
        listData.postValue(files)
        return files
    }
}
