package com.norritra.doc

/**
 * The conversion service's tasks whose id the client chooses; results come back as WPSResultBean.
 */
object WPSDocHandle {
    /** Converts the file at [url] to [targetType] (e.g. "pdf", "jpg"). */
    fun docConvert(url: String, taskId: String, targetType: String) = DocHandle.convert(listOf(url), targetType, taskId)

    /** Converts the pictures at [urls] into one document named [fileName], typed by its suffix. */
    fun picConvert(urls: List<String>, taskId: String, fileName: String) =
        DocHandle.convert(urls, fileName.substringAfterLast('.'), taskId, fileName)

    fun queryConvert(taskId: String): WPSResultBean = DocHandle.query(taskId) ?: WPSResultBean().apply { Message = "查询转换结果失败" }
}
