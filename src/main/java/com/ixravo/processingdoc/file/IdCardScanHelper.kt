/*
 * Stores credential scan images. Source pictures are copied into a nested 证件扫描 folder under the
 * app's Download directory. Extracted results are written as JPEG files to DCIM/Camera.
 */
package com.ixravo.processingdoc.file

import android.graphics.Bitmap
import android.os.Environment
import com.telnolin.myutils.utils.MyUtils
import com.telnolin.myutils.utils.getNotExistFile
import java.io.File
import java.io.FileOutputStream

object IdCardScanHelper : IFileSave {

    /**
     * 证件扫描根目录
     */
    internal val credentialScanFileDir by lazy {
        File(
            "${Environment.getExternalStorageDirectory().absolutePath}/Download/${MyUtils.application.packageName}",
            "证件扫描"
        ).apply { if (!exists()) mkdirs() }
    }

    /**
     * 证件扫描源图片文件夹
     */
    val credentialScanSourceDir by lazy {
        // This folder sits inside credentialScanFileDir, which has the same name, so the path
        // repeats 证件扫描.
        File(credentialScanFileDir, "证件扫描").apply { if (!exists()) mkdirs() }
    }

    fun saveCredentialScanPic(file: File): File {
        return File(credentialScanSourceDir, file.name).getNotExistFile()
            .also { file.copyTo(it) }
    }

    /**
     * 保存证件提取结果，返回保存后的文件绝对路径
     */
    fun saveIdCardResult(bitmap: Bitmap, label:String): String {
        val dir = File(
            Environment.getExternalStorageDirectory().absolutePath + "/" + Environment.DIRECTORY_DCIM + "/Camera"
        ).apply { if (!exists()) mkdirs() }
        // The name is the label followed by a yyyyMMdd_HHmmss timestamp, so names change only once
        // per second.
        val file = File(dir, label + simpleFormat.format(System.currentTimeMillis()) + ".jpg")
        // Quality 100 is the highest JPEG setting, and use closes the stream after compress
        // returns.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file.absolutePath
    }
}
