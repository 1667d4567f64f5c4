/*
 * Turns all page images into document files and opens the completion screen with the saved paths.
 * It then deletes the page images and closes the activity.
 */
package com.ixravo.processingdoc.ui.activity

import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.ixravo.processingdoc.ui.SaveLocation
import java.io.File

/**
 * 保存图片转为文件
 */
internal suspend fun PictureToDocActivity.savePicToDocCoroutine() {
    loadingDialog.show()
    val listFiles = listPathCopy.map { path ->
        File(path)
    }
    val savedPaths = ImageListToFileHelper.savePicToDocFile(listFiles).map { it.absolutePath }
    PicToDocCompleteActivity.start("文件扫描", null, savedPaths, SaveLocation.PicScan)
    loadingDialog.dismiss()
    // The pages are deleted only after the save has returned and its paths were handed on.
    listPathCopy.forEach { path ->
        File(path).delete()
    }
    finish()
}
