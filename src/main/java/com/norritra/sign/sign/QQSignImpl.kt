/*
 * Turns the callback-based QQ login into one suspend call. sign stores a QQCall in qqCall, starts
 * mTencent.login with the shared iUiListener, and suspends. The SDK answers only after
 * AccountManager.qqOnActivityResultData forwards the activity result to iUiListener. On success
 * the listener sets the token and openId, requests the QQ profile, and passes a QQSignBean to
 * qqCall. The QQCall clears itself, then resumes the coroutine with an error or with the result of
 * SignViewModel.thirdSign. All of this goes through the single qqCall field, so only one login can
 * be pending; a new sign replaces the earlier callback.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountManager
import com.norritra.sign.bean.QQSignBean
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.SignViewModel
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.show.iLog
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class QQSignImpl : ISign {
    /**
     * Lazy, so login and qqOnActivityResultData both get the same listener instance.
     */
    val iUiListener by lazy {
        object : IUiListener {
            override fun onComplete(response: Any?) {
                // A response that is not a JSONObject is handled the same as no response.
                val jsonObject = response as? JSONObject
                iLog("$jsonObject")
                if (jsonObject == null) {
                    qqCall?.invoke(ResponseBean.error("登录失败，未获得到登录信息"))
                } else {
                    try {
                        // getString throws JSONException when a key is missing; the catch below
                        // turns that into an error through qqCall.
                        val access_token: String = jsonObject.getString("access_token")
                        val expires_in: String = jsonObject.getString("expires_in")
                        val openid: String = jsonObject.getString("openid")
                        // The token and openId must be set before qqToken is read for the profile
                        // request.
                        mTencent.setAccessToken(access_token, expires_in)
                        mTencent.openId = openid
                        val userInfo =
                            com.tencent.connect.UserInfo(
                                AccountManager.application,
                                mTencent.qqToken
                            )
                        // 取到QQ用户资料后交给qqCall继续登录
                        userInfo.getUserInfo(object : IUiListener {
                            override fun onComplete(userInfoResponse: Any?) {
                                val info = userInfoResponse as? JSONObject
                                if (info == null) {
                                    qqCall?.invoke(ResponseBean.error("登录失败，未获得到用户信息"))
                                } else {
                                    // optString returns an empty string for missing keys, so the
                                    // nickname or avatar URL may be blank.
                                    qqCall?.invoke(
                                        ResponseBean.okData(
                                            QQSignBean(
                                                openid,
                                                info.optString("nickname"),
                                                info.optString("figureurl_qq_2")
                                            )
                                        )
                                    )
                                }
                            }

                            override fun onError(uiError: UiError?) {
                                qqCall?.invoke(ResponseBean.error(uiError?.errorMessage))
                            }

                            override fun onCancel() {
                                qqCall?.invoke(ResponseBean.error("用户取消登录"))
                            }

                            override fun onWarning(code: Int) {
                                qqCall?.invoke(ResponseBean.error("登录警告?"))
                            }
                        })
                    } catch (e: Exception) {
                        e.printStackTrace()
                        qqCall?.invoke(ResponseBean.error(e.message))
                    }
                }
            }

            override fun onError(uiError: UiError?) {
                qqCall?.invoke(ResponseBean.error(uiError?.errorMessage))
                qqCall = null
                iLog("登录失败:errorCode:" + uiError?.errorCode + ",errorMessage:" + uiError?.errorMessage)
            }

            override fun onCancel() {
                qqCall?.invoke(ResponseBean.error("用户取消登录"))
                qqCall = null
                iLog("用户取消登录")
            }


            override fun onWarning(code: Int) {
                qqCall?.invoke(ResponseBean.error("登录警告?"))
                qqCall = null
                iLog("登录警告?")
            }
        }
    }
    /**
     * Created on first use, which must come after AccountManager.init has set application.
     */
    private val mTencent by lazy {
        Tencent.createInstance(
            "QQ_APP_ID",
            AccountManager.application
        )
    }

    override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> {
        // The continuation may be resumed only once; a second resume throws IllegalStateException.
        return suspendCoroutine<ResponseBean<UserInfo>> {
            qqCall = object : QQCall {
                override fun invoke(bean: ResponseBean<QQSignBean>) {
                    // Cleared first, so any later SDK callback finds null and cannot resume this
                    // continuation again.
                    qqCall = null
                    if (bean.isSuccess) {
                        val data = bean.data
                        if (data == null) {
                            it.resume(ResponseBean.error(bean.msg))
                        } else {
                            val viewModel = ViewModelProvider(activity).get(SignViewModel::class.java)
                            // thirdSign suspends, so it runs in the activity's lifecycleScope; if the
                            // activity is destroyed first, the continuation is never resumed.
                            activity.lifecycleScope.launch {
                                it.resume(viewModel.thirdSign(data))
                            }
                        }
                    } else {
                        it.resume(ResponseBean.error(bean.msg))
                    }
                }
            }


            // Login starts only after qqCall is set, so every listener callback can find it.
            mTencent.login(activity, "all", iUiListener)
        }
    }


    /**
     * Holds the callback for the login in progress; null when no login is pending or the last one
     * has finished.
     */
    var qqCall: QQCall? = null

    interface QQCall {
        fun invoke(response: ResponseBean<QQSignBean>)
    }
}
