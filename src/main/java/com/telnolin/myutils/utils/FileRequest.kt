/*
 * A Volley request that writes a response body into a download folder under the external cache. It
 * reports the outcome to a listener as a ResponseBean. Parsing always returns a success response,
 * carrying a null file when something failed. errorMsg, set during parsing, is then read when the
 * response is delivered.
 */
package com.telnolin.myutils.utils

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.show.eLog
import java.io.File
import java.io.FileOutputStream

class FileRequest(
    method: Int,
    url: String,
    private val listener: Response.Listener<ResponseBean<File>>,
    errorListener: Response.ErrorListener? = null
) : Request<File>(method, url, errorListener) {
    companion object {
        /**
         * Created lazily on first use and shared by every FileRequest.
         */
        private val dir by lazy {
            File(MyUtils.application.externalCacheDir, "download_file").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
        }
    }

    /**
     * Set this before the request runs; when it is null, the current time in milliseconds becomes
     * the name.
     */
    var fileName: String? = null

    private var errorMsg = "下载失败"

    /**
     * 这里的返回类型决定了deliverResponse第一个参数的类型
     * 最后会在主线程回调deliverResponse
     */
    override fun parseNetworkResponse(response: NetworkResponse?): Response<File> {
        if (response?.statusCode == 200) {
            return try {
                // 写入文件
                val targetFile = File(dir, fileName ?: System.currentTimeMillis().toString()).getNotExistFile()
                FileOutputStream(targetFile).use { fos ->
                    fos.write(response.data)
                }
                Response.success(targetFile, HttpHeaderParser.parseCacheHeaders(response))
            } catch (e: Exception) {
                errorMsg = "写入文件失败," + e.message
                this.eLog(e.stackTraceToString())
                // A write failure is still delivered as a success with null, so errorListener is
                // bypassed. deliverResponse turns the null into an error bean carrying errorMsg.
                Response.success(null, HttpHeaderParser.parseCacheHeaders(response))
            }
        } else if (response == null) {
            errorMsg = "响应为空"
        } else {
            errorMsg = "状态码为:${response.statusCode},状态码非200"
        }
        // Reached for a null response or any status other than exactly 200; a 204, for example,
        // ends here with its code in errorMsg.
        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response))
    }

    /**
     * A non-null file becomes okData. A null file gets whatever errorMsg parsing left, which is
     * the initial download-failed text if nothing replaced it.
     */
    override fun deliverResponse(response: File?) {
        response?.let {
            listener.onResponse(ResponseBean.okData(response))
        } ?: run {
            listener.onResponse(ResponseBean.error(errorMsg))
        }
    }
}
