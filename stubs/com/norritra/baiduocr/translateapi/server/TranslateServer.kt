// Stand-in for the Baidu Fanyi API server (fanyi-api.baidu.com, not reachable here), answering in
// the API's shape from the request. No served package translates, so each line's translation is
// the plain stand-in "[<to>] <line>". The sign is checked against BaiduApi's placeholder key.
package com.norritra.baiduocr.translateapi.server

import com.google.gson.Gson
import com.norritra.baiduocr.translateapi.BaiduApi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest

object TranslateServer {
    private var server: HttpServer? = null

    /** Starts on [port] (0 picks a free one) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        register(s)
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Adds the API's paths to [s], so it can share one server with other stand-ins. */
    fun register(s: HttpServer) {
        s.createContext("/api/trans/vip/translate") { ex ->
            answer(ex) { form, q ->
                val to = form["to"].orEmpty()
                val from = form["from"].takeUnless { it.isNullOrEmpty() || it == "auto" } ?: detect(q)
                mapOf("from" to from, "to" to to, "trans_result" to q.lines().filter { it.isNotBlank() }
                    .map { mapOf("src" to it, "dst" to "[$to] $it") })
            }
        }
        s.createContext("/api/trans/vip/language") { ex ->
            answer(ex) { _, q -> mapOf("error_code" to 0, "error_msg" to "success", "data" to mapOf("src" to detect(q))) }
        }
    }

    /**
     * Gives only zh or en; the API detects many languages.
     */
    private fun detect(q: String) = if (q.any { it in '\u4E00'..'\u9FFF' }) "zh" else "en"

    private fun answer(ex: HttpExchange, body: (Map<String, String>, String) -> Any) {
        // Reads the POST body only; the API also takes these fields as query parameters on GET.
        val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }
            .associate { it.substringBefore('=').let { k -> URLDecoder.decode(k, "UTF-8") } to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val q = form["q"].orEmpty()
        val sign = md5(form["appid"].orEmpty() + q + form["salt"].orEmpty() + BaiduApi.BAIDU_SECRET_KEY)
        val result = when {
            q.isEmpty() -> mapOf("error_code" to "54000", "error_msg" to "PARAM_FROM_TO_OR_Q_EMPTY")
            form["sign"] != sign -> mapOf("error_code" to "54001", "error_msg" to "Invalid Sign")
            else -> body(form, q)
        }
        val bytes = Gson().toJson(result).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
