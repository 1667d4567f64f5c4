// Stand-in for the Tencent QQ open SDK's UserInfo (not served): no QQ here, so the profile
// request answers through IUiListener.onError.
package com.tencent.connect

import android.content.Context
import com.tencent.connect.auth.QQToken
import com.tencent.tauth.IUiListener
import com.tencent.tauth.UiError

class UserInfo(context: Context, token: QQToken) {
    fun getUserInfo(listener: IUiListener) = listener.onError(UiError(-1, "未安装QQ，无法获取QQ资料"))
}
