// Stand-in for the app's own server (accounts, membership offers, orders, feedback; not reachable
// here): a local HTTP server. Point the app at it with NetworkUtil.server = AppServer.start().
// No SMS and no billing exist: codes are read with code(mobile), orders are never paid, and a user
// is a member only after setVip.
package com.norritra.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

object AppServer {
    private class Account(val user_id: Int, val user_mobile: String, val user_openid: String) {
        var user_avatar = ""
        var user_nick = ""
        var user_vipLevel = "0"
        var user_vipExpire = ""
    }

    /** The offers that vipList serves. */
    var offersFile = File("stubs/com/norritra/server/vip_list.json")
    /** Feedback received by addvice, and orders created by AlipayPaymentApp and sendWexinPay (form fields). */
    val feedback = CopyOnWriteArrayList<Map<String, String>>()
    val orders = CopyOnWriteArrayList<Map<String, String>>()

    private val gson = Gson()
    private val codes = mutableMapOf<String, String>()
    private val accounts = mutableMapOf<Int, Account>()
    private var lastId = 0
    private var server: HttpServer? = null

    /** Starts on [port] (0: any free one) and gives the origin to put in NetworkUtil.server. */
    fun start(port: Int = 0): String {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The last code sent to [mobile]. */
    @Synchronized
    fun code(mobile: String): String? = codes[mobile]

    /** Makes the user a member until [expire] ("yyyy-MM-dd HH:mm:ss"). */
    @Synchronized
    fun setVip(userId: Int, expire: String, level: String = "1") {
        accounts[userId]?.apply { user_vipExpire = expire; user_vipLevel = level }
    }

    private fun handle(ex: HttpExchange) {
        val p = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val answer = synchronized(this) { answer(ex.requestURI.path.substringAfterLast('/'), p) }
        val body = gson.toJson(answer ?: mapOf("code" to 404, "msg" to "not found")).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (answer == null) 404 else 200, body.size.toLong())
        ex.responseBody.write(body)
    }

    private fun ok(data: Any? = null) = mapOf("code" to 200, "msg" to "ok", "data" to data)

    private fun refused(msg: String) = mapOf("code" to 400, "msg" to msg)

    private fun answer(name: String, p: Map<String, String>): Any? = when (name) {
        "getVerificaCode" -> {
            val mobile = p["mobile"].orEmpty()
            if (mobile.length != 11 || !mobile.all { it.isDigit() }) refused("手机号格式错误")
            else {
                codes[mobile] = Random.nextInt(100000, 1000000).toString()
                ok()
            }
        }
        "visitorLogin" -> {
            val mobile = p["mobile"].orEmpty()
            if (mobile.isEmpty() || codes[mobile] != p["code_key"]) refused("验证码错误")
            else {
                codes.remove(mobile)
                ok(accounts.values.find { it.user_mobile == mobile } ?: add(Account(++lastId, mobile, "")))
            }
        }
        "loginTencet" -> {
            val openid = p["user_openid"].orEmpty()
            if (openid.isEmpty()) refused("缺少openid")
            else ok((accounts.values.find { it.user_openid == openid } ?: add(Account(++lastId, "", openid))).apply {
                user_nick = p["user_nick"].orEmpty()
                user_avatar = p["user_avatar"].orEmpty()
            })
        }
        "refreshInfo" -> accounts[p["user_id"]?.toIntOrNull()]?.let { ok(it) } ?: refused("用户不存在")
        "logout" -> accounts.remove(p["user_id"]?.toIntOrNull())?.let { ok() } ?: refused("用户不存在")
        "vipList" -> ok(JsonParser.parseString(offersFile.readText()))
        "AlipayPaymentApp", "sendWexinPay" -> {
            val no = p["buy_order_number"].orEmpty()
            if (no.isEmpty() || p["fee"].isNullOrEmpty()) {
                if (name == "sendWexinPay") mapOf("errorCode" to 1, "errorMsg" to "订单信息不全") else refused("订单信息不全")
            } else {
                orders.add(p + ("pay" to name))
                if (name == "AlipayPaymentApp") ok(mapOf("str" to "out_trade_no=$no&total_amount=${p["fee"]}&subject=${p["body"]}"))
                else mapOf(
                    "errorCode" to 0, "errorMsg" to "", "responseData" to mapOf(
                        "notify_url" to "/manysmall/pdfApi/wxNotify",
                        "app_response" to mapOf(
                            "appid" to "YOUR_WECHAT_APP_ID", "partnerid" to "", "prepayid" to "prepay_$no",
                            "noncestr" to Random.nextLong(1L shl 32).toString(16),
                            "timestamp" to (System.currentTimeMillis() / 1000).toString(),
                            "package" to "Sign=WXPay", "sign" to ""
                        )
                    )
                )
            }
        }
        "addvice" ->
            if (p["content"].isNullOrBlank()) mapOf("code" to "400", "msg" to "反馈内容不能为空")
            else {
                feedback.add(p)
                mapOf("code" to "200", "msg" to "提交成功")
            }
        else -> null
    }

    private fun add(a: Account) = a.also { accounts[it.user_id] = it }
}
