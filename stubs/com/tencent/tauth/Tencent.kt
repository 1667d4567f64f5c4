// Stand-in for the Tencent QQ open SDK (com.tencent.tauth, not served): QQ is not installed here,
// so login answers through IUiListener.onError; tokens are only kept in fields.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.tencent.connect.auth.QQToken

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError?)
    fun onCancel()
    fun onWarning(code: Int)
}

class UiError(@JvmField val errorCode: Int, @JvmField val errorMessage: String?)

class Tencent private constructor(appId: String) {
    val qqToken = QQToken(appId)
    var openId: String?
        get() = qqToken.openId
        set(value) {
            qqToken.openId = value
        }

    fun setAccessToken(token: String?, expiresIn: String?) {
        qqToken.accessToken = token
        qqToken.expiresIn = expiresIn
    }

    fun login(activity: Activity, scope: String, listener: IUiListener): Int {
        listener.onError(UiError(-1, "未安装QQ，无法使用QQ登录"))
        return -1
    }

    companion object {
        @JvmStatic
        fun createInstance(appId: String, context: Context) = Tencent(appId)

        /**
         * This stub always returns false and never calls the listener, unlike the QQ SDK, which
         * passes a login result to it.
         */
        @JvmStatic
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener?) = false
    }
}
