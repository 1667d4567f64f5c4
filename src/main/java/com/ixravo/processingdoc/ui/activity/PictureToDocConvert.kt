/*
 * Turns the copied pictures into a document and opens the completion screen. It shows the loading
 * dialog, then runs `picConvertFile` on the IO dispatcher with `format` and the files in
 * `listPathCopy`, passing each progress `des` to the dialog. If the response is unsuccessful or
 * has no data, it shows a toast, closes the dialog and stops. Otherwise `savePicToDocFile` stores
 * the result. The returned pair's `first` file and `second` file list are passed to
 * `PicToDocCompleteActivity` before this activity finishes.
 */
package com.ixravo.processingdoc.ui.activity

import com.ixravo.processingdoc.file.FileConvertHelper
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.ixravo.processingdoc.ui.SaveLocation
import com.telnolin.myutils.show.toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PictureToDocActivity.convertPicturesToDoc() {
    loadingDialog.show()
    val picConvertResponse = withContext(Dispatchers.IO) {
        FileConvertHelper.picConvertFile(format, *listPathCopy.map { File(it) }
            .toTypedArray()) {
            // The progress callback runs inside the IO block, so the dialog update is posted to
            // the UI thread.
            runOnUiThread {
                loadingDialog.setMessage(it.des)
            }
        }
    }
    // `!= true` treats a null response the same as a failed one.
    if (picConvertResponse?.isSuccess != true) {
        this.toast(picConvertResponse?.msg)
        // Resetting the message keeps a later `show()` from displaying the last progress text.
        loadingDialog.setMessage("加载中...")
        loadingDialog.dismiss()
        return
    }
    val convertFile = picConvertResponse.data
    if (convertFile == null) {
        this.toast("下载文件失败")
        loadingDialog.setMessage("加载中...")
        loadingDialog.dismiss()
        return
    }
    val file = withContext(Dispatchers.IO) {
        ImageListToFileHelper.savePicToDocFile(
            listPathCopy.map { File(it) },
            convertFile
        )
    }
    this.toast("转换成功")
    // The display name is everything after the last "/" of the saved path, so "/a/b/c" gives "c".
    PicToDocCompleteActivity.start(
        file.first.absolutePath.substringAfterLast("/"),
        file.first.absolutePath,
        file.second.map { it.absolutePath },
        SaveLocation.PicToDoc
    )
    finish()
    loadingDialog.setMessage("加载中...")
    loadingDialog.dismiss()
}
