/*
 * Manages a 文档转换 output folder under Download, in a subfolder named after the app package, and
 * copies or names result files into it. Timestamps come from the shared IFileSave formatter.
 */
package com.ixravo.processingdoc.file

import android.os.Environment
import com.telnolin.myutils.utils.MyUtils
import com.telnolin.myutils.utils.getNotExistFile
import java.io.File

object DocConvertHelper : IFileSave {

    /**
     * The folder is created on first access, and later reads reuse the same File.
     */
    val docConvertFileDir by lazy {
        File(
            "${Environment.getExternalStorageDirectory().absolutePath}/Download/${MyUtils.application.packageName}",
            "文档转换"
        ).apply { if (!exists()) mkdirs() }
    }

    val path: String get() = docConvertFileDir.absolutePath

    /**
     * 保存文件到文档转换目录
     */
    fun saveFile(file: File): File {
        return File(path, file.name).getNotExistFile().also { file.copyTo(it) }
    }

    /**
     * 创建合并PDF的目标文件
     */
    fun createMergePdf(label: String): File {
        // The name is 合并, then a yyyyMMdd_HHmmss timestamp, then the label, then .pdf.
        return File(docConvertFileDir, "合并${simpleFormat.format(System.currentTimeMillis())}$label.pdf")
            .getNotExistFile()
    }

    /**
     * 将文件列表复制到以 dirName 命名的新目录
     */
    fun saveDocToPic(dirName: String, fileList: List<File>) {
        val rootFile = File(path, dirName).getNotExistFile()
        // The folder is created only if the path returned by getNotExistFile is not already
        // present.
        if (!rootFile.exists()) rootFile.mkdirs()
        for (file in fileList) {
            // Each file keeps its own name inside the new folder.
            file.copyTo(File(rootFile, file.name))
        }
    }
}
