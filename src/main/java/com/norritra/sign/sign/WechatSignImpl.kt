/*
 * Runs a WeChat sign-in as one suspending call. It registers a callback on WXEntryActivity and
 * then opens the WeChat authorisation. When the callback fires, it exchanges the returned code for
 * an access token, then fetches the user profile, and finally gets the app's own account through
 * SignViewModel.thirdSign. A step that fails resumes the caller with an error bean carrying that
 * step's message.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope

import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.SignViewModel
import com.norritra.sign.wechat.WeChatUtils
import com.twx.processingdoc.wxapi.WXEntryActivity
import com.telnolin.myutils.bean.ResponseBean

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

class WechatSignImpl : ISign {
  // Only one WeChat sign-in may run at a time
  private val semaphore: Semaphore by lazy { Semaphore(1) }
  /**
   * suspendCoroutine keeps the caller suspended until one cont.resume below runs. A second resume
   * would throw, so each branch returns right after resuming.
   */
  override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> =
    suspendCoroutine { cont ->
      if (!semaphore.tryAcquire()) {
        cont.resume(ResponseBean.error("正在登录..."))
        return@suspendCoroutine
      }
      WXEntryActivity.setSigCall { response ->
        activity.lifecycleScope.launch {
          if (!response.isSuccess) {
            cont.resume(ResponseBean.error(response.msg))
            return@launch
          }
          val code = response.data?.code
          val token = WeChatUtils.getWechatAccessToken(code.toString())
          if (!token.isSuccess) {
            cont.resume(ResponseBean.error(token.msg))
            return@launch
          }
          val tokenData = token.data
          if (tokenData == null) {
            cont.resume(ResponseBean.error("获取token失败"))
            return@launch
          }
          val userInfo =
            WeChatUtils.getWechatUserinfo(tokenData.access_token, tokenData.openid)
          if (!userInfo.isSuccess) {
            cont.resume(ResponseBean.error(userInfo.msg))
            return@launch
          }
          val user = userInfo.data
          if (user == null) {
            cont.resume(ResponseBean.error("获取用户信息失败"))
            return@launch
          }
          // SignViewModel is scoped to the activity, so repeated sign-ins from the same activity
          // reuse one instance.
          val viewModel = ViewModelProvider(activity).get(SignViewModel::class.java)
          val bean = viewModel.thirdSign(user)
          if (bean.isSuccess) {
            val data = bean.data
            if (data != null) {
              cont.resume(ResponseBean.okData(data))
            } else {
              cont.resume(ResponseBean.error("数据为空"))
            }
          } else {
            cont.resume(ResponseBean.error(bean.msg))
          }
        }.invokeOnCompletion { semaphore.release() }
        // The callback is cleared right after launch; the permit is released once the token and
        // user requests have finished.
        WXEntryActivity.setSigCall(null)
      }
      WeChatUtils.signInWechat()
    }
}
