package com.telnolin.myutils.utils

import android.net.Uri
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.telnolin.myutils.show.wLog

/**
 * Form POSTs through Volley; callbacks arrive on the main thread.
 */
object NetworkUtil {
    /**
     * Origin (scheme://host:port) that every request is sent to instead of the one in its URL,
     * from the system property "processingdoc.server"; null sends to the URL as given.
     */
    var server: String? = System.getProperty("processingdoc.server")

    private val queue by lazy { Volley.newRequestQueue(MyUtils.application) }

    /** The URL with its origin replaced by [server] when that is set. */
    fun address(url: String): String = server?.let {
        val uri = Uri.parse(url)
        it + uri.encodedPath.orEmpty() + (uri.encodedQuery?.let { q -> "?$q" } ?: "")
    } ?: url

    fun sendPost(url: String, params: Map<String, String?>, success: (String) -> Unit, failure: (String?) -> Unit) {
        queue.add(object : StringRequest(Method.POST, address(url), { success(it) }, { failure(it.message ?: it.toString()) }) {
            override fun getParams(): Map<String, String> = params.mapValues { it.value ?: "" }
        })
    }

    /**
     * As sendPost, with the parameters also sent AES-encrypted (AESUtils) as JSON under "secret";
     * that field is left out while AESUtils has no usable key.
     */
    fun sendPostSecret(url: String, params: Map<String, String>, success: (String) -> Unit, error: (String?) -> Unit) {
        val secret = try {
            AESUtils.encrypt(MyUtils.gson.toJson(params))?.let { mapOf("secret" to it) }.orEmpty()
        } catch (e: RuntimeException) {
            wLog("secret left out: ${e.cause?.message ?: e.message}")
            emptyMap()
        }
        sendPost(url, params + secret, success, error)
    }
}
