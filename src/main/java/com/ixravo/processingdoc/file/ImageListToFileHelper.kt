/*
 * Keeps a folder tree under the Download/<package name> folder of external storage and copies or
 * moves scanned pictures, converted documents, recognized text and repaired images into it. Each
 * folder is a lazy property that creates its directory on first access. Every subfolder reads the
 * shared root first, so touching any of them creates the root too. Only the two-argument
 * savePicToDocFile deletes its inputs.
 */
package com.ixravo.processingdoc.file

import android.os.Environment
import com.telnolin.myutils.utils.MyUtils
import com.telnolin.myutils.utils.getNotExistFile
import java.io.File
import java.io.FileOutputStream

object ImageListToFileHelper:IFileSave {

    private val picScanFileDir by lazy {
        val picScanFileDir =
            File(Environment.getExternalStorageDirectory().absolutePath + "/Download/" + MyUtils.application.packageName,
                "图片扫描")
        if (!picScanFileDir.exists()) picScanFileDir.mkdirs()
        picScanFileDir
    }

    val picScanSourceDir by lazy {
        val picScanSourceDir = File(picScanFileDir, "图片的源文件夹")
        if (!picScanSourceDir.exists()) picScanSourceDir.mkdirs()
        picScanSourceDir
    }

    val picScanFileResultDir by lazy {
        val picScanFileResultDir = File(picScanFileDir, "图片扫描结果")
        if (!picScanFileResultDir.exists()) picScanFileResultDir.mkdirs()
        picScanFileResultDir
    }

    val textRecognizeDir by lazy {
        val textRecognizeDir = File(picScanFileDir, "文字识别")
        if (!textRecognizeDir.exists()) textRecognizeDir.mkdirs()
        textRecognizeDir
    }

    private val docScanFileResultDir by lazy {
        val docScanFileResultDir = File(picScanFileDir, "文档扫描")
        if (!docScanFileResultDir.exists()) docScanFileResultDir.mkdirs()
        docScanFileResultDir
    }
    val docScanDir get() = docScanFileResultDir.absolutePath

    /**
     * Null when the folder cannot be listed; otherwise the newest entry comes first by
     * last-modified time.
     */
    val docScanDirList get() = docScanFileResultDir.listFiles()?.toList()?.sortedByDescending { it.lastModified() }


    /**
     * Moves docFile into the result folder and its pictures into a source subfolder named after
     * the document. An existing subfolder of that name is emptied and removed first, and copyTo
     * recreates it as the parent of the first picture.
     */
    fun savePicToDocFile(picList: List<File>, docFile: File): Pair<File, List<File>> {
        val newDocFile = getNotExistFile(File(picScanFileResultDir, docFile.name))
        docFile.copyTo(newDocFile)
        docFile.delete()
        val sourceDir = File(picScanSourceDir, docFile.name)
        if (sourceDir.exists()) {
            sourceDir.listFiles()?.forEach {
                it.delete()
            }
            sourceDir.delete()
        }
        val newPicList = arrayListOf<File>()
        // Each original is deleted only after copyTo returns, since copyTo throws before the
        // delete runs if the copy fails.
        picList.forEach { sourcePic ->
            val newPicFile = getNotExistFile(File(sourceDir, sourcePic.name))
            newPicList.add(newPicFile)
            sourcePic.copyTo(newPicFile)
            sourcePic.delete()
        }
        return newDocFile to newPicList
    }

    fun saveTextRecognize(picList: List<File>, text:String) {
        val dir = File(textRecognizeDir, "文字识别-${simpleFormat.format(System.currentTimeMillis())}")
        dir.mkdirs()
        // copyTo without overwrite throws if two pictures share a name, and the text file is then
        // never written.
        picList.forEach {
            it.copyTo(File(dir, it.name))
        }
        FileOutputStream(File(dir, dir.name + ".txt")).use { it.write(text.toByteArray()) }
    }

    /**
     * Unlike the two-argument overload, the pictures are copied and the originals are kept.
     */
    fun savePicToDocFile(picList: List<File>): List<File> {
        val dir = File(docScanFileResultDir, "文档扫描-${simpleFormat.format(System.currentTimeMillis())}")
        dir.mkdirs()
        val newPicList = arrayListOf<File>()
        picList.forEach {
            val newFile = File(dir, it.name)
            it.copyTo(newFile)
            newPicList.add(newFile)
        }
        return newPicList
    }

    /**
     * 修复后的图片（每对的second，页面关闭时会被删除）拷贝到相册目录 DCIM/Camera
     */
    fun saveRepairResult(list: List<Pair<String, String>>) {
        val dir = File(
            Environment.getExternalStorageDirectory().absolutePath + "/" + Environment.DIRECTORY_DCIM + "/Camera"
        ).apply { if (!exists()) mkdirs() }
        // Only the repaired path of each pair is used, and the new name keeps its extension.
        list.forEach { (_, repaired) ->
            val name = "修复_${simpleFormat.format(System.currentTimeMillis())}.${File(repaired).extension}"
            File(repaired).copyTo(getNotExistFile(File(dir, name)))
        }
    }
}
