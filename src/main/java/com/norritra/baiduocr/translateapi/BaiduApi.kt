/*
 * Builds signed POST requests for language detection and text translation against the Baidu
 * translate API, and adds each one to a single shared Volley queue before returning it. When
 * Volley asks for the form body, getParams signs the request with an MD5 of appid + query + salt +
 * key, using a new random salt. The response listener reads error_code from the JSON to choose
 * between successCall and failCall, turning known codes into readable messages. Transport errors
 * reported by Volley all go to failCall with one fixed message.
 */
package com.norritra.baiduocr.translateapi

import android.text.TextUtils
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.utils.NetworkUtil
import org.json.JSONObject
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Random

/**
 * 百度翻译 Open API
 */
object BaiduApi {
    //appid
    const val BAIDU_APPID = "YOUR_APP_ID"
    //密匙
    const val BAIDU_SECRET_KEY = "YOUR_SECRET_KEY"

    /** 全局百度请求队列 */
    private val volleyQueue: RequestQueue by lazy {
        // Created lazily on the first request, so BaseConstant.application must already be set
        // before either request function is called.
        Volley.newRequestQueue(BaseConstant.application) }


    /**
     * 语种识别
     * @param [query] 待识别的query序列
     * @param successCall 成功回调返回 语种
     * @param failCall 失败原因
     */
    fun languageRecognition (query: String, successCall: (LanguageRecognition) -> Unit, failCall: (String) -> Unit): StringRequest
        = object : StringRequest(
            Method.POST, NetworkUtil.address("https://fanyi-api.baidu.com/api/trans/vip/language"),
            Response.Listener {iLog (it, "语种识别")
                //进行 json 解析
                try {
                    //判断请求是否成功
                    when (JSONObject(it).getInt("error_code")) {
                        // Here a response with no error_code field makes getInt throw, and the
                        // catch below reports that as an unknown error instead of a success.
                        0 -> {  //正常

                        val data = JSONObject(it).getJSONObject("data")
                        val src = data.getString("src")
                        // Maps the returned code to an enum entry. A code with no entry, such as
                        // "fra", is reported as a failure asking for an app update, not as a
                        // success.
                        LanguageRecognition.values().firstOrNull {
                            it.language == src
                        }.let {
                            if (it == null) failCall ("请更新App后重试")
                            else successCall(it)    //正常回调
                        }
                    }
                    52001 -> //请求超时
                        failCall ("请求超时")
                    52002 -> //系统错误
                        failCall ("系统错误")
                    54003 -> //访问频率受限
                        failCall ("访问频率受限")
                    54004 -> //账户余额不足
                        failCall ("账户余额不足")
                    54009 -> //语种检测失败
                        failCall ("语种检测失败")
                    58000 -> //	客户端IP非法
                        failCall ("客户端IP非法")
                    58002 -> //	当前服务已关闭
                        failCall ("当前服务已关闭")
                    else -> failCall ("未知错误，错误码:${JSONObject(it).getInt("error_code")}")
                    }
                }catch (e: Exception) {
                    // Also catches exceptions thrown inside successCall or failCall themselves,
                    // which are then reported to failCall as unknown errors.
                    failCall ("未知错误，${e.message}")
                } },
            Response.ErrorListener { iLog (it.message ?: "", "语种识别")
                // Every Volley error, whether a missing connection or an HTTP error status, gives
                // this same message; the detail is only logged.
                failCall ("网络连接失败") }
        ) {
            override fun getParams(): Map<String, String> {
                //根据 md5 加密规则生成sign
                //appid + 待翻译语句 + 随机数 + 密匙
                val salt = Random().nextInt()
                // The order of the parts is fixed by the signing rule, and the query goes in raw,
                // not URL-encoded. For example, appid "a", query "hi" and salt 7 give "ahi7"
                // followed by the key.
                val sign = "$BAIDU_APPID$query${salt}$BAIDU_SECRET_KEY"
                return hashMapOf(
                    "q" to query,   //待识别的query序列
                    "appid" to BAIDU_APPID,
                    "salt" to salt.toString(),
                    "sign" to md5(sign) //生成的签名
                )
            }
        }.also { volleyQueue.add(it) }



    /**
     * 通用文本翻译
     * @param query 请求翻译query
     * @param from 翻译源语言 zh 中文、en 英语
     * @param to 翻译目标语言 fra法语
     * @param successCall 成功回调返回 原文 和 译文
     * @param failCall 失败原因回调
     */
    fun translation (
        query: String,
        from: String = "auto",
        to: String,
        successCall: (Array<String>, Array<String>) -> Unit,
        failCall: (String) -> Unit
    ): StringRequest
        = object : StringRequest(
            Method.POST, NetworkUtil.address("https://fanyi-api.baidu.com/api/trans/vip/translate"),
            Response.Listener {iLog (it, "通用翻译api")
                //进行 json 解析
                try {
                    //判断请求是否成功，没有error_code时视为成功
                    when (try {
                        // Unlike language detection, a body without error_code defaults to 0, so a
                        // plain result body is treated as a success.
                        JSONObject(it).getInt("error_code") //出错代码
                    }catch (e: Exception) {0}) {
                        0 -> {  //正常

                        val origin = ArrayList<String>()    //原文list
                        val translations = ArrayList<String>()  //译文list

                        // Each array entry holds one src/dst pair. The two lists are filled
                        // together, so index i of origin matches index i of translations.
                        val trans_result = JSONObject(it).getJSONArray("trans_result")  //结果list
                        for (index in 0 until trans_result.length()) {
                            //拼接译文到 translations
                            val translate = trans_result.getJSONObject(index)
                            val src = translate.getString("src")  //原文
                            val dst = translate.getString("dst")  //译文
                            origin.add(src)
                            translations.add(dst)
                        }
                        //返回翻译和原文
                        if (origin.size == translations.size)
                            // Copies the lists into arrays in the same order for the callback.
                            successCall (Array(origin.size) {origin[it]}, Array(translations.size) {translations[it]})
                        else failCall ("结果异常")
                    }
                    52001 -> //请求超时
                        failCall ("请求超时")
                    52002 -> //系统错误
                        failCall ("系统错误")
                    54003 -> //访问频率受限
                        failCall ("访问频率受限")
                    54004 -> //账户余额不足
                        failCall ("账户余额不足")
                    54005 -> //请求频繁
                        failCall ("请求频繁,3s后再试")
                    58000 -> //	客户端IP非法
                        failCall ("客户端IP非法")
                    58002 -> //	当前服务已关闭
                        failCall ("当前服务已关闭")
                    else -> failCall ("未知错误，错误码:${JSONObject(it).getInt("error_code")}")
                    }
                }catch (e: Exception) {
                    // A missing trans_result or a missing src/dst field ends up here as an unknown
                    // error.
                    failCall ("未知错误，${e.message}")
                } },
            Response.ErrorListener { iLog (it.message ?: "", "通用翻译api")
                failCall ("网络连接失败") }
        ) {
            override fun getParams(): Map<String, String> {
                //根据 md5 加密规则生成sign
                //appid + 待翻译语句 + 随机数 + 密匙
                val salt = Random().nextInt()
                val sign = "$BAIDU_APPID$query${salt}$BAIDU_SECRET_KEY"
                return hashMapOf(
                    "q" to query,   //请求翻译query
                    "from" to from,
                    "to" to to,
                    "appid" to BAIDU_APPID,
                    "salt" to salt.toString(),
                    "sign" to md5(sign) //生成的签名
                )
            }
        }.also { volleyQueue.add(it) }



    /**
     * 传入待加密内容，返回 MD5 十六进制字符串
     * @param string 待加密内容
     * @return string
     */
    fun md5(string: String): String {
        // Empty input returns "" and is never hashed.
        if (TextUtils.isEmpty(string)) {
            return ""
        }
        val md5: MessageDigest?
        var result = ""
        try {
            md5 = MessageDigest.getInstance("MD5")
            // Kotlin's toByteArray encodes as UTF-8, so non-ASCII queries are signed over their
            // UTF-8 bytes.
            val bytes = md5.digest(string.toByteArray())
            for (b in bytes) {
                // Masking with 0xff maps a signed byte to 0..255. Byte -1 gives "ff", and byte 10
                // gives "a", which is padded to "0a". The result is 32 lowercase hex characters.
                var temp = Integer.toHexString(b.toInt() and 0xff)
                if (temp.length == 1)
                    temp = "0$temp"
                result += temp
            }
        } catch (e: NoSuchAlgorithmException) {
            // If MD5 is unavailable, the function returns "".
            e.printStackTrace()
        }
        return result
    }
}
