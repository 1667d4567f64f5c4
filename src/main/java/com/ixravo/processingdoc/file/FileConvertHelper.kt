/*
 * Sends files to the conversion service and brings the results back onto the device. convertFile
 * picks a DocHelper call from the source and target pair: PDF sources are passed as the local
 * file, while Word, PPT and Excel sources first go through wpsConvert, which uploads them and
 * passes the URL. After a successful result, each link is downloaded into a shared cache folder
 * and handed to DocConvertHelper, and the cached downloads are then deleted. picConvertFile
 * uploads each picture, converts them, and leaves its single download in that folder.
 */
package com.ixravo.processingdoc.file

import android.graphics.Bitmap
import android.net.Uri
import com.norritra.doc.DocConvertResult
import com.norritra.doc.DocHandle
import com.norritra.doc.DocHelper
import com.norritra.doc.DocProgress
import com.norritra.sign.AccountManager
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.utils.getNotExistFile
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Converts through the conversion service (DocHelper) and downloads the results: documents into
 * DocConvertHelper's folder (pictures into a folder there named after the source), picture
 * conversions into the cache for the caller to move.
 */
object FileConvertHelper : IFileSave {

    /**
     * Recomputed from BaseConstant.cacheDir on each access; both conversion paths download into
     * this folder.
     */
    private val downloadDir get() = File(BaseConstant.cacheDir, "convert_download")

    /** One entry per output file; a failed or unsupported conversion gives one error entry. */
    suspend fun convertFile(
        sourceFormat: Format, targetFormat: Format, file: File, progress: (DocProgress) -> Unit
    ): List<ResponseBean<File>>? {
        // Matching is on the whole Pair, so each branch is one exact combination; any other
        // combination yields a failed result, which the check below turns into a single error
        // entry.
        val result = when (sourceFormat to targetFormat) {
            Format.pdf to Format.doc -> DocHelper.pdfToWord(file, progress)
            Format.pdf to Format.excel -> DocHelper.pdfToExcel(file, progress)
            Format.pdf to Format.pic -> DocHelper.pdfToPic(file, progress)
            Format.doc to Format.pdf -> wpsConvert(file, progress, DocHelper::wordToPdf)
            Format.ppt to Format.pdf -> wpsConvert(file, progress, DocHelper::pptToPdf)
            Format.excel to Format.pdf -> wpsConvert(file, progress, DocHelper::excelToPdf)
            Format.ppt to Format.pic -> wpsConvert(file, progress, DocHelper::pptToPic)
            else -> DocConvertResult(false, "不支持${sourceFormat.title}转${targetFormat.title}")
        }
        if (!result.isSuccess()) return listOf(ResponseBean.error(result.message ?: "转换失败"))
        progress(DocProgress.DownloadFile)
        // Downloads run one after another in link order, and a failed download stays null so the
        // failures can be counted at the end.
        val files = result.links.map { DocHandle.download(it, downloadDir) }
        val saved = files.filterNotNull()
        // Picture output goes into a folder under DocConvertHelper.path named after the source
        // file without its extension; other formats are saved one file at a time.
        val out = if (targetFormat == Format.pic) {
            val dirName = file.nameWithoutExtension
            val dir = File(DocConvertHelper.path, dirName).getNotExistFile()
            DocConvertHelper.saveDocToPic(dirName, saved)
            saved.map { File(dir, it.name) }
        } else {
            saved.map { DocConvertHelper.saveFile(it) }
        }
        // This runs for both branches, so the cache never keeps the downloads and the returned
        // files come from the saving step.
        saved.forEach { it.delete() }
        // Successes come first, then one download error per null. For example, three links with
        // one failed download give two ok entries followed by one error, so positions do not line
        // up with the links.
        return out.map { ResponseBean.okData(it) } + List(files.size - saved.size) { ResponseBean.error("下载文件失败") }
    }

    /** Converts pictures into one document of [format]; the result stays in the cache. */
    suspend fun picConvertFile(format: Format, vararg files: File, progress: (DocProgress) -> Unit): ResponseBean<File>? {
        progress(DocProgress.UploadFile)
        // The return inside map leaves the function at the first failed upload, so later pictures
        // are not uploaded and no conversion starts.
        val urls = files.map { DocHandle.upload(it) ?: return ResponseBean.error("上传图片失败") }
        val result = when (format) {
            Format.doc -> DocHelper.picToWord(urls, progress)
            Format.excel -> DocHelper.picToExcel(urls, progress)
            Format.pdf -> DocHelper.picToPdf(urls, progress)
            else -> return ResponseBean.error("不支持图片转${format.title}")
        }
        if (!result.isSuccess()) return ResponseBean.error(result.message ?: "转换失败")
        progress(DocProgress.DownloadFile)
        // Only the first link is downloaded; an empty link list and a failed download both give
        // the download error.
        val file = result.links.firstOrNull()?.let { DocHandle.download(it, downloadDir) } ?: return ResponseBean.error("下载文件失败")
        return ResponseBean.okData(file)
    }

    /** Copies the content at [uri] into the cache as [fileName]. */
    fun uriToFile(uri: Uri, fileName: String): File? = try {
        // The convert_source folder is created on demand, and only the last path segment of
        // fileName is used, so a repeated name overwrites the earlier file.
        val file = File(File(BaseConstant.cacheDir, "convert_source").apply { mkdirs() }, File(fileName).name)
        // A null stream makes the result null, the same as an IOException; other exceptions reach
        // the caller.
        BaseConstant.application.contentResolver.openInputStream(uri)?.use { input ->
            FileOutputStream(file).use { input.copyTo(it) }
            file
        }
    } catch (e: IOException) {
        null
    }

    /** Writes [bitmap] as a JPEG named [name] plus the time into the cache. */
    fun saveCachePic(bitmap: Bitmap, name: String): File {
        val file = File(BaseConstant.cacheDir, "$name${simpleFormat.format(System.currentTimeMillis())}.jpg").getNotExistFile()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }

    /**
     * Uploads the file, then calls the given DocHelper function with the URL, a user id string and
     * the same progress callback. A failed upload returns a failed result without calling convert.
     */
    private suspend fun wpsConvert(
        file: File,
        progress: (DocProgress) -> Unit,
        convert: suspend (String, String, ((DocProgress) -> Unit)?) -> DocConvertResult
    ): DocConvertResult {
        progress(DocProgress.UploadFile)
        val url = DocHandle.upload(file) ?: return DocConvertResult(false, "上传文件失败")
        // When AccountManager has no user or no user_id, "0" is sent.
        return convert(url, AccountManager.user?.user_id?.toString() ?: "0", progress)
    }
}
