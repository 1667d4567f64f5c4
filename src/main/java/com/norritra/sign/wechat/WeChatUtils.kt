/*
 * Runs a WeChat OAuth login through the open SDK and WeChat's web API. signInWechat opens WeChat
 * to ask for authorization. The code WeChat returns is passed to getWechatAccessToken, and that
 * result supplies the access token and openid for getWechatUserinfo. Both suspend functions turn
 * NetworkUtil's callback POST into a coroutine, re-decode the body as UTF-8 and wrap either the
 * parsed bean or the failure text in a ResponseBean. The SDK client is created when the object
 * initializes, so it keeps the APP_ID value it read at that moment.
 */
package com.norritra.sign.wechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.utils.NetworkUtil
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object WeChatUtils {

    const val WECHAT_SECRET = "YOUR_WECHAT_SECRET"

    var APP_ID: String = "YOUR_WECHAT_APP_ID"

    private val api: IWXAPI by lazy { createWxApi() }

    /**
     * Called only by the lazy initializer of api, so later calls build a separate client that is
     * never registered here.
     */
    fun createWxApi(): IWXAPI = WXAPIFactory.createWXAPI(BaseConstant.application, APP_ID, true)

    /**
     * Reading api here forces the lazy client to be created as soon as the object is first
     * touched.
     */
    init {
        api.registerApp(APP_ID)
    }

    // Re-registers the app whenever WeChat asks the open SDK clients to refresh
    private fun regToWx(context: Context) {
        val filter = IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        context.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    api.registerApp(APP_ID)
                }
            },
            filter
        )
    }

    /**
     * If WeChat is not installed, nothing happens and no error is reported. The authorization code
     * is not returned here, so callers must pass it to getWechatAccessToken themselves.
     */
    fun signInWechat() {
        if (api.isWXAppInstalled) {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "wechat_sdk_demo_test"
            api.sendReq(req)
        }
    }


    /**
     * Suspends until NetworkUtil calls success or failure; each branch resumes exactly once. If
     * neither callback runs, the coroutine never resumes.
     */
    suspend fun getWechatAccessToken(code: String) =
        suspendCoroutine<ResponseBean<WechatTokenBean>> { continuation ->
            val params = mapOf(
                "appid" to APP_ID,
                "secret" to WECHAT_SECRET,
                "code" to code,
                "grant_type" to "authorization_code"
            )
            // The ISO-8859-1 round trip restores the original bytes. For example, one Chinese
            // character arrives as three Latin-1 chars, and encoding them back yields its three
            // UTF-8 bytes.
            NetworkUtil.sendPost(
                url = "https://api.weixin.qq.com/sns/oauth2/access_token",
                params = params,
                success = {
                    val utf8Str = it.toByteArray(charset = Charsets.ISO_8859_1)
                        .toString(charset = Charsets.UTF_8)
                    try {
                        // A well-formed JSON error body still parses into the bean, so only
                        // malformed JSON reaches the catch branch.
                        val responseBean: WechatTokenBean = Gson().fromJson(utf8Str, WechatTokenBean::class.java)
                        continuation.resume(ResponseBean.okData(responseBean))
                    } catch (e: Exception){
                        continuation.resume(ResponseBean.error("转换失败:${utf8Str}"))
                    }
                },
                failure = {
                    continuation.resume(ResponseBean.error(it))
                }
            )
        }

    /**
     * Takes the access token and openid from the bean returned by getWechatAccessToken.
     */
    suspend fun getWechatUserinfo(access_token: String, openid: String) =
        suspendCoroutine<ResponseBean<WechatInfo>> { continuation ->
            val params = mapOf(
                "openid" to openid,
                "access_token" to access_token,
                "lang" to "zh_CN"
            )
            NetworkUtil.sendPost(
                url = "https://api.weixin.qq.com/sns/userinfo",
                params = params,
                success = {
                    // The response arrives decoded as ISO-8859-1; re-read its bytes as UTF-8
                    val utf8Str = it.toByteArray(charset = Charsets.ISO_8859_1)
                        .toString(charset = Charsets.UTF_8)
                    try {
                        val responseBean: WechatInfo = Gson().fromJson(utf8Str, WechatInfo::class.java)
                        continuation.resume(ResponseBean.okData(responseBean))
                    } catch (e: Exception){
                        // The raw decoded body is put into the error message to help diagnose
                        // parse failures.
                        continuation.resume(ResponseBean.error("转换失败:${utf8Str}"))
                    }
                },
                failure = {
                    continuation.resume(ResponseBean.error(it))
                }
            )

        }

}
