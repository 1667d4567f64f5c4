package com.norritra.doc

import com.telnolin.myutils.utils.MyUtils
import com.telnolin.myutils.utils.NetworkUtil
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Client of the conversion service (blocking; call off the main thread). Files are uploaded and
 * become links; a task converts links to a target type and is queried by its id. Every address
 * goes through NetworkUtil.address.
 */
object DocHandle {
    private const val BASE = "http://convert.example/api/"

    class Data(val id: String?, val url: String?)

    class Resp(val code: String?, val message: String?, val data: Data?)

    /** Uploads [file]; returns its link on the service, or null. */
    fun upload(file: File): String? = post("upload?name=${enc(file.name)}", file.readBytes())?.data?.url

    fun pdfToWord(file: File) = upload(file)?.let { convert(listOf(it), "docx") }

    fun pdfToExcel(file: File) = upload(file)?.let { convert(listOf(it), "xlsx") }

    fun pdfToPic(file: File) = upload(file)?.let { convert(listOf(it), "jpg") }

    fun picToWord(urls: List<String>) = convert(urls, "docx")

    fun picToExcel(urls: List<String>) = convert(urls, "xlsx")

    fun picToPdf(urls: List<String>) = convert(urls, "pdf")

    fun queryConvert(id: String): DocConvertResult = query(id)?.let { DocConvertResult(it) } ?: DocConvertResult(false, "查询转换结果失败")

    /** Submits [urls] for conversion to [target]; [taskId] is the service's own when null. */
    internal fun convert(urls: List<String>, target: String, taskId: String? = null, name: String? = null): Resp? =
        post("convert?target=$target" + (taskId?.let { "&taskId=${enc(it)}" } ?: "") + (name?.let { "&name=${enc(it)}" } ?: ""),
            urls.joinToString("\n").toByteArray())

    internal fun query(id: String): WPSResultBean? =
        request("query?id=${enc(id)}", null)?.let { MyUtils.gson.fromJson(it, WPSResultBean::class.java) }

    /** Downloads the result file at [url] into [dir] under its own name; null on failure. */
    fun download(url: String, dir: File): File? = try {
        val file = File(dir.apply { mkdirs() }, URLDecoder.decode(url.substringAfterLast('/'), "UTF-8"))
        open(url).inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
        file
    } catch (e: IOException) {
        null
    }

    private fun post(path: String, body: ByteArray): Resp? = request(path, body)?.let { MyUtils.gson.fromJson(it, Resp::class.java) }

    private fun request(path: String, body: ByteArray?): String? = try {
        val connection = open(BASE + path)
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    } catch (e: IOException) {
        null
    }

    private fun open(url: String) = URL(NetworkUtil.address(url)).openConnection() as HttpURLConnection

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")
}
