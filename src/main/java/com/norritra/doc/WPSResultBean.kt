/*
 * Holds a conversion result and derives a message, links and success and completion flags from its
 * fields.
 */
package com.norritra.doc

/**
 *
 * <p> 转换返回结果
 */
data class WPSResultBean(
    var Code: String? = null,
    var ConvertSuccessPageNum: Int? = null,
    var ConvertTime: Int? = null,
    var DownLoadTime: Int? = null,
    var FileSha1List: List<String>? = null,
    var OpenTime: Int? = null,
    var TotalPageCount: Int? = null,
    var TotalSheetNum: Int? = null,
    var UpLoadTime: Int? = null,
    var UploadFailMsg: String? = null,
    var UploadSuccessPageNum: Int? = null,
    var Urls: List<String>? = null,
) {

    var Url: String? = null
    var Message: String? = null

    /**
     * Uses Message only when Code is null.
     */
    val messageText get() = Code ?: Message

    /**
     * Urls if present, else a new list with Url, or empty when Url is null.
     */
    val links: List<String>
        get() = Urls ?: run {
            val ls = ArrayList<String>()
            Url?.let { ls.add(it) }
            ls
        }

    val isSuccess get() = Code == "OK"

    val isRun get() = Code == "fileNotExists"
    /**
     * True for any Code but fileNotExists, null included.
     */
    val isCompleted get() = isSuccess || !isRun

}
