/*
 * Runs file format conversions and shares the results of three storage scans for pdf, doc, excel
 * and ppt files with every instance. The companion's start fills three static LiveData holders,
 * one per source group. Each observe method relays one holder through this instance's optional
 * filter. The convertFile overloads check the conversion limit, convert on the IO dispatcher while
 * posting progress, and publish the outputs through the instance LiveData fields.
 */
package com.ixravo.processingdoc.viewmodel

import android.net.Uri
import android.os.Environment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.norritra.doc.DocProgress
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.file.ConversionLimitManager
import com.ixravo.processingdoc.file.FileConvertHelper
import com.ixravo.processingdoc.file.FileUtils
import com.ixravo.processingdoc.file.Format
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.bean.ResponseBean
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

class FileConvertViewModel : ViewModel() {
    /**
     * Set to true once a conversion is under way and back to false before any result is published,
     * including on every early return.
     */
    val isLoadingConvert = MutableLiveData(false)
    val convertProgress = MutableLiveData<DocProgress>()
    val convertFileInfo = MutableLiveData<String>()
    val convertResult = MutableLiveData<ResponseBean<List<File>>>()

    /**
     * Null means every scanned document passes. The filter is read on each emission, so changing
     * it affects only values delivered later.
     */
    private var filterAction: ((File) -> Boolean)? = null

    fun setFilter(filterAction: (File) -> Boolean) {
        this.filterAction = filterAction
    }

    fun observeWechat(owner: LifecycleOwner, observer: Observer<ResponseBean<List<DocBean>>>) {
        // Null, loading and failed values are forwarded unchanged; only success data is filtered.
        // observeQQ and observeOther do the same with their own shared holders.
        wechatScanState.observe(owner) { data ->
            if (data?.isSuccess != true) {
                observer.onChanged(data)
                return@observe
            }
            val docList = mutableListOf<DocBean>()
            data.data?.forEach {
                // With no filter set, the elvis default keeps the document.
                if (filterAction?.invoke(it.file) ?: true) {
                    docList.add(it)
                }
            }
            observer.onChanged(ResponseBean.okData(docList))
        }
    }

    fun observeQQ(owner: LifecycleOwner, observer: Observer<ResponseBean<List<DocBean>>>) {
        qqScanState.observe(owner) { data ->
            if (data?.isSuccess != true) {
                observer.onChanged(data)
                return@observe
            }
            val docList = mutableListOf<DocBean>()
            data.data?.forEach {
                if (filterAction?.invoke(it.file) ?: true) {
                    docList.add(it)
                }
            }
            observer.onChanged(ResponseBean.okData(docList))
        }
    }

    fun observeOther(owner: LifecycleOwner, observer: Observer<ResponseBean<List<DocBean>>>) {
        otherScanState.observe(owner) { data ->
            if (data?.isSuccess != true) {
                observer.onChanged(data)
                return@observe
            }
            val docList = mutableListOf<DocBean>()
            data.data?.forEach {
                if (filterAction?.invoke(it.file) ?: true) {
                    docList.add(it)
                }
            }
            observer.onChanged(ResponseBean.okData(docList))
        }
    }

    /**
     * Must be called on the main thread, because it assigns LiveData with value; only the
     * conversion itself moves to the IO dispatcher.
     */
    suspend fun convertFile(sourceFormat: Format, targetFormat: Format, file: File?) {
        if (file == null) {
            isLoadingConvert.value = false
            convertResult.value = ResponseBean.error("需要转换的文件为空文件")
            return
        }
        // Builds the limit key from the two format names, so formats named pdf and doc give
        // pdf_to_doc.
        val type = sourceFormat.name + "_to_" + targetFormat.name
        // A non-null message means the conversion is refused, and that message becomes the error
        // result.
        val limitMsg = ConversionLimitManager.validate(file, type)
        if (limitMsg != null) {
            isLoadingConvert.value = false
            convertResult.value = ResponseBean.error(limitMsg)
            return
        }
        isLoadingConvert.value = true
        convertFileInfo.value = file.name
        val result = withContext(Dispatchers.IO) {
            FileConvertHelper.convertFile(sourceFormat, targetFormat, file) {
                // Uses postValue because the progress callback may run off the main thread.
                convertProgress.postValue(it)
            }
        }
        val sb = StringBuilder()
        // Keeps the data of successful items and joins the failure messages, each followed by a
        // newline. For example, one success and one failure give a one-file list and discard the
        // failure text. A null result gives an empty list.
        val list = result?.mapNotNull {
            if (it.isSuccess) {
                it.data
            } else {
                sb.append(it.msg + "\n")
                null
            }
        } ?: emptyList()
        isLoadingConvert.value = false
        if (list.isEmpty()) {
            // The error text is the joined failure messages. It is empty when the helper returned
            // null or an empty list.
            convertResult.value = ResponseBean.error(sb.toString())
        } else {
            // A use is recorded only when at least one output file exists, and a partial success
            // counts as one use.
            ConversionLimitManager.recordUse(type)
            convertResult.value = ResponseBean.okData(list)
        }
    }

    /**
     * Sets the loading state before the copy, which may take time. If uriToFile yields null, the
     * File overload reports the empty-file error and clears the loading flag.
     */
    suspend fun convertFile(sourceFormat: Format, targetFormat: Format, uri: Uri, fileName: String) {
        isLoadingConvert.value = true
        convertFileInfo.value = fileName
        val file = withContext(Dispatchers.IO) {
            FileConvertHelper.uriToFile(uri, fileName)
        }
        convertFile(sourceFormat, targetFormat, file)
    }

    companion object {
        /**
         * Kept in the companion so the scan results outlive any single view model and are shared
         * by all observers.
         */
        private val wechatScanState = MutableLiveData<ResponseBean<List<DocBean>>>()
        private val qqScanState = MutableLiveData<ResponseBean<List<DocBean>>>()
        private val otherScanState = MutableLiveData<ResponseBean<List<DocBean>>>()

        /**
         * While a scan runs, further start calls return at once and do not start a second scan.
         */
        @Volatile
        private var isScan = false

        private val wechatPath = Environment.getExternalStorageDirectory().absolutePath + "/Download/WeiXin"
        private val appPath = BaseConstant.appDownloadPath

        suspend fun start() {
            if (isScan) {
                return
            }
            // Flattens the suffixes of the four formats, so the filter accepts any file whose name
            // ends with one of them.
            val formatList = listOf(Format.pdf, Format.doc, Format.excel, Format.ppt).flatMap { format -> format.suffix }
            val filter: (File) -> Boolean = { f -> formatList.any { f.name.endsWith(it) } }
            isScan = true
            // Reset in finally: leaving the screen cancels the scan, which must not block later ones.
            try { withContext(Dispatchers.Main) {
                // Runs the three group scans concurrently on the IO dispatcher and returns only
                // after all three have finished.
                listOf(
                    async(Dispatchers.IO) {
                        val data = wechatScanState.value
                        // If a successful result is already cached, it only drops files that no
                        // longer exist. New files are not found until a non-success value replaces
                        // the cache.
                        val files = if (data?.isSuccess == true) {
                            data.data?.filter { it.file.exists() } ?: emptyList()
                        } else {
                            wechatScanState.postValue(ResponseBean.loading())
                            scanWechatFile(filter)
                        }
                        // Uses postValue because this block runs on an IO thread.
                        wechatScanState.postValue(ResponseBean.okData(files))
                    },
                    async(Dispatchers.IO) {
                        val data = qqScanState.value
                        val files = if (data?.isSuccess == true) {
                            data.data?.filter { it.file.exists() } ?: emptyList()
                        } else {
                            qqScanState.postValue(ResponseBean.loading())
                            scanQQFile(filter)
                        }
                        qqScanState.postValue(ResponseBean.okData(files))
                    },
                    async(Dispatchers.IO) {
                        val data = otherScanState.value
                        val files = if (data?.isSuccess == true) {
                            data.data?.filter { it.file.exists() } ?: emptyList()
                        } else {
                            otherScanState.postValue(ResponseBean.loading())
                            scanOtherFile(filter)
                        }
                        otherScanState.postValue(ResponseBean.okData(files))
                    }
                ).forEach { it.await() }
            } } finally {
                isScan = false
            }
        }

        private fun scanWechatFile(filter: (File) -> Boolean): List<DocBean> {
            // Scans the download folder plus two further WeChat data folders under external
            // storage.
            val files = FileUtils.scanFile(
                listOf(
                    wechatPath,
                    Environment.getExternalStorageDirectory().absolutePath + "/aRecovery/新建文件夹/com.tencent.mm_appDataTar/decrypt/com.tencent.mm/MicroMsg",
                    Environment.getExternalStorageDirectory().absolutePath + "/Android/data/com.tencent.mm/MicroMsg/Download"
                ),
                filter
            )
            return files.map { DocBean(it) }
        }

        private fun scanQQFile(filter: (File) -> Boolean): List<DocBean> {
            val path = Environment.getExternalStorageDirectory().absolutePath + "/Download/WeiXin"
            // Scans the same download folder as the WeChat group, plus the QQ receive folder.
            val files = FileUtils.scanFile(
                listOf(
                    path,
                    "/storage/emulated/0/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv",
                ),
                filter
            )
            return files.map { DocBean(it) }
        }

        private fun scanOtherFile(filter: (File) -> Boolean): List<DocBean> {
            // The WeChat download folder is covered by scanWechatFile, so skip it here
            val files = FileUtils.scanFile(listOf(appPath), filter) { f ->
                f.absolutePath != wechatPath
            }
            // Wraps each found file in a DocBean, the same way the other two scans do.
            return files.map { DocBean(it) }
        }
    }
}
