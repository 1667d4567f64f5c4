/*
 * Exposes the account endpoints (third-party login, phone login, verification code request, logout
 * and profile refresh) as suspend functions that return a ResponseBean. Each function builds a
 * string form map, posts it through NetworkUtil.sendPostSecret, and bridges the success and error
 * callbacks into the suspending caller with suspendCoroutine. A success body counts as OK only
 * when its numeric "code" is 200. Calls that return a user also need a non-null parsed data
 * object. Otherwise the server "msg" or a local format error is returned. No state is held between
 * calls; the device fields are read from BaseConstant on every call.
 */
package com.norritra.sign.viewmodel

import androidx.lifecycle.ViewModel
import com.norritra.sign.bean.ThirdSignBean
import com.norritra.sign.bean.UserInfo
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.bean.NetWorkDataBean
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.show.wLog
import com.telnolin.myutils.utils.NetworkUtil
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Holds no fields, so the same instance can run any number of these calls concurrently.
 */
class SignViewModel : ViewModel() {

    /**
     * Suspends until exactly one callback resumes the continuation. A second resume would throw,
     * and suspendCoroutine does not react to coroutine cancellation.
     */
    suspend fun thirdSign(thirdSignBean: ThirdSignBean) = suspendCoroutine<ResponseBean<UserInfo>> {

        // Inside with, this refers to thirdSignBean, so avatar, nick and openId come from the bean
        // while it still names the continuation.
        with(thirdSignBean) {
            // Missing avatar or nick are sent as empty strings rather than omitted, so the server
            // always receives every key.
            val map = mutableMapOf(
                "user_version" to BaseConstant.versionName,
                "user_platform" to BaseConstant.channel,
                "user_package" to BaseConstant.application.packageName,
                "user_pkg_chn" to "${BaseConstant.appName}${BaseConstant.appName}",
                "user_system" to "1",
                "user_avatar" to (avatar ?: ""),
                "user_nick" to (nick ?: ""),
                "user_openid" to openId
            )

            NetworkUtil.sendPostSecret(
                "https://server.example/manysmall/pdfApi/loginTencet", map, success = { json ->
                    try {
                        val jsonObject = JSONObject(json)
                        // getInt throws when "code" is missing or not numeric. That exception
                        // lands in the catch below, so the call still resumes with an error.
                        if (jsonObject.getInt("code") == 200) {
                            val bean = NetWorkDataBean.toNetWorkBean(json, UserInfo::class.java)
                            // A 200 response can still lack a data object that parses into
                            // UserInfo. That case is reported as a format error instead of a
                            // successful empty result.
                            if (bean.data != null) {
                                it.resume(ResponseBean.okData(bean.data!!))
                            } else {
                                it.resume(ResponseBean.error("格式错误"))
                            }
                        } else {
                            // getString throws when "msg" is absent. The catch then returns the
                            // generic format message with the raw body instead of the server text.
                            val msg = jsonObject.getString("msg")
                            it.resume(ResponseBean.error(msg))
                        }
                    } catch (e: Exception) {
                        // The qualified this is needed because a bare this here would be
                        // thirdSignBean, which would change the receiver that wLog is called on.
                        this@SignViewModel.wLog("${e.message}\n${e.stackTraceToString()}")
                        it.resume(ResponseBean.error("格式异常,$json"))
                    }
                }, error = { msg ->
                    it.resume(ResponseBean.error(msg))
                }
            )
        }
    }

    /**
     * Follows the same parse and resume flow as thirdSign, but identifies the user by mobile
     * number and code_key instead of an open id.
     */
    suspend fun phoneSign(mobile: String, code_key: String) = suspendCoroutine<ResponseBean<UserInfo>> {
        val map = mutableMapOf(
            "user_unique" to "empty",
            "user_version" to BaseConstant.versionName,
            "user_platform" to BaseConstant.channel,
            "user_package" to BaseConstant.application.packageName,
            "user_pkg_chn" to "${BaseConstant.appName}${BaseConstant.appName}",
            "user_system" to "1",
            "mobile" to mobile,
            "code_key" to code_key,
        )
        NetworkUtil.sendPostSecret(
            "https://server.example/manysmall/pdfApi/visitorLogin", map, success = { json ->
                try {
                    val jsonObject = JSONObject(json)
                    if (jsonObject.getInt("code") == 200) {
                        val bean = NetWorkDataBean.toNetWorkBean(json, UserInfo::class.java)
                        if (bean.data != null) {
                            it.resume(ResponseBean.okData(bean.data!!))
                        } else {
                            it.resume(ResponseBean.error("格式错误"))
                        }
                    } else {
                        val msg = jsonObject.getString("msg")
                        it.resume(ResponseBean.error(msg))
                    }
                } catch (e: Exception) {
                    this.wLog("${e.message}\n${e.stackTraceToString()}")
                    it.resume(ResponseBean.error("格式异常,$json"))
                }
            }, error = { msg ->
                it.resume(ResponseBean.error(msg))
            }
        )
    }

    /**
     * Only the status matters, so a 200 response resumes with the shared ResponseBean.OK without
     * reading any data.
     */
    suspend fun getCode(mobile: String) = suspendCoroutine<ResponseBean<Unit>> {
        val map = mutableMapOf<String, String>(
            "mobile" to mobile
        )
        NetworkUtil.sendPostSecret(
            "https://server.example/manysmall/pdfApi/getVerificaCode", map, success = { json ->
                try {
                    val jsonObject = JSONObject(json)
                    if (jsonObject.getInt("code") == 200) {
                        it.resume(ResponseBean.OK)
                    } else {
                        // optString yields an empty message when "msg" is missing, rather than
                        // throwing and falling into the catch block as the other calls do.
                        it.resume(ResponseBean.error(jsonObject.optString("msg")))
                    }
                } catch (e: Exception) {
                    this.wLog("${e.message}\n${e.stackTraceToString()}")
                    it.resume(ResponseBean.error("格式异常,$json"))
                }
            }, error = { msg ->
                it.resume(ResponseBean.error(msg))
            }
        )
    }

    /**
     * Sends only the numeric user id, converted to a string because the form map carries string
     * values.
     */
    suspend fun logOff(user_id: Int) = suspendCoroutine<ResponseBean<Unit>> {
        val map = mapOf<String, String>("user_id" to user_id.toString())
        NetworkUtil.sendPostSecret(
            "https://server.example/manysmall/pdfApi/logout", map, success = { json ->
                try {
                    val jsonObject = JSONObject(json)
                    if (jsonObject.getInt("code") == 200) {
                        it.resume(ResponseBean.OK)
                    } else {
                        val msg = jsonObject.getString("msg")
                        it.resume(ResponseBean.error(msg))
                    }
                } catch (e: Exception) {
                    this.wLog("${e.message}\n${e.stackTraceToString()}")
                    it.resume(ResponseBean.error("格式异常,$json"))
                }
            }, error = { msg ->
                it.resume(ResponseBean.error(msg))
            }
        )
    }

    /**
     * Placing refreshInfo in the companion lets callers refresh a profile without holding a
     * SignViewModel instance.
     */
    companion object {
        suspend fun refreshInfo(user_id: Int) = suspendCoroutine<ResponseBean<UserInfo>> {
            val map = mutableMapOf<String, String>("user_id" to user_id.toString())
            NetworkUtil.sendPostSecret(
                "https://server.example/manysmall/pdfApi/refreshInfo", map, success = { json ->
                    try {
                        val jsonObject = JSONObject(json)
                        if (jsonObject.getInt("code") == 200) {
                            val bean = NetWorkDataBean.toNetWorkBean(json, UserInfo::class.java)
                            if (bean.data != null) {
                                it.resume(ResponseBean.okData(bean.data!!))
                            } else {
                                it.resume(ResponseBean.error("格式错误"))
                            }
                        } else {
                            val msg = jsonObject.getString("msg")
                            it.resume(ResponseBean.error(msg))
                        }
                    } catch (e: Exception) {
                        // Here this is the companion object, so the log call goes through it
                        // rather than through a view model instance.
                        this.wLog("${e.message}\n${e.stackTraceToString()}")
                        it.resume(ResponseBean.error("格式异常,$json"))
                    }
                }, error = { msg ->
                    it.resume(ResponseBean.error(msg))
                }
            )
        }
    }

}
