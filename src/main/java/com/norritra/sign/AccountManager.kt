/*
 * Keeps the signed-in user in one process-wide object, both as LiveData for observers and as Gson
 * JSON in SPUtil storage, so the login survives restarts. init must run first: it stores the
 * Application, which QQSignImpl reads, and restores any cached user. Each sign-in or refresh
 * method asks a sign implementation or SignViewModel for a ResponseBean. When that bean succeeds
 * with non-null data, the method writes the user to both userInfoData and storage; logout clears
 * both. LiveData.setValue must run on the main thread, so init and the suspend methods need a
 * main-thread caller, since supervisorScope keeps the caller's dispatcher.
 */
package com.norritra.sign

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.sign.PhoneSignImpl
import com.norritra.sign.sign.QQSignImpl
import com.norritra.sign.sign.WechatSignImpl
import com.norritra.sign.viewmodel.SignViewModel
import com.google.gson.Gson
import com.tencent.tauth.Tencent
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.utils.SPUtil
import kotlinx.coroutines.supervisorScope

object AccountManager {
    /**
     * A null value here means signed out; userId, user and isVip all read from this value.
     */
    val userInfoData: MutableLiveData<UserInfo> by lazy { MutableLiveData<UserInfo>() }
    private const val USER_INFO_KEY = "user_info_k"

    /**
     * These stay alive as long as this object does, so the QQ listener and its pending callback
     * are still there when qqOnActivityResultData forwards the login result.
     */
    internal val qqSignImpl by lazy { QQSignImpl() }
    internal val wechatSignImpl by lazy { WechatSignImpl() }
    internal val phoneSignImpl by lazy { PhoneSignImpl() }

    /**
     * Reading this before init throws UninitializedPropertyAccessException; QQSignImpl uses it to
     * create its SDK instance and profile request.
     */
    lateinit var application: Application
    fun init(application: Application) {
        this.application = application
        val value = SPUtil.getInstance().getString(USER_INFO_KEY)
        // The empty string that logout writes counts as signed out here, the same as a missing
        // key.
        if (value.isNullOrEmpty()) {
            userInfoData.value = null
        } else {
            userInfoData.value = Gson().fromJson(value, UserInfo::class.java)
        }
    }

    /**
     * 未登录时为null
     */
    val userId: Int?
        get() = userInfoData.value?.user_id
    val user: UserInfo?
        get() = userInfoData.value

    /**
     * Returns false when nobody is signed in.
     */
    fun isVip() = user?.isVip ?: false

    fun logout() {
        userInfoData.value = null
        // Clears the stored value by writing an empty string rather than removing the key, which
        // init reads as signed out.
        SPUtil.getInstance().putString(USER_INFO_KEY, "")
    }

    suspend fun logOff(activity: ComponentActivity): ResponseBean<Unit> = supervisorScope {
        val viewModel = ViewModelProvider(activity).get(SignViewModel::class.java)
        // A signed-out caller sends 0. Local state is cleared only when the server reports
        // success.
        val bean = viewModel.logOff(userId ?: 0)
        if (bean.isSuccess) {
            logout()
        }
        bean
    }

    suspend fun qqOneKeySign(activity: ComponentActivity): ResponseBean<UserInfo> = supervisorScope {
        // Suspends until the QQ SDK answers, which happens only after the activity passes its
        // result through qqOnActivityResultData.
        val bean = qqSignImpl.sign(activity)
        val data = bean.data
        if (bean.isSuccess && data != null) {
            userInfoData.value = data
            SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data))
        }
        bean
    }

    suspend fun wechatOneKeySign(activity: ComponentActivity): ResponseBean<UserInfo> = supervisorScope {
        val bean = wechatSignImpl.sign(activity)
        val data = bean.data
        if (bean.isSuccess && data != null) {
            userInfoData.value = data
            SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data))
        }
        bean
    }

    suspend fun phoneSign(activity: ComponentActivity, phone: String, code: String): ResponseBean<UserInfo> =
        supervisorScope {
            // phoneSignImpl is shared, so phone and code are set right before sign and stay stored
            // until the next call.
            phoneSignImpl.setPhone(phone)
            phoneSignImpl.setCode(code)
            val bean = phoneSignImpl.sign(activity)
            val data = bean.data
            if (bean.isSuccess && data != null) {
                userInfoData.value = data
                SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data))
            }
            bean
        }

    suspend fun getCode(activity: ComponentActivity, phone: String): ResponseBean<Unit> =
        supervisorScope {
            ViewModelProvider(activity).get(SignViewModel::class.java).getCode(phone)
        }

    suspend fun refreshInfo(): ResponseBean<UserInfo> = supervisorScope {
        // Called on the class itself, so no activity is needed. A signed-out caller sends 0.
        val bean = SignViewModel.refreshInfo(userId ?: 0)
        val data = bean.data
        if (bean.isSuccess && data != null) {
            userInfoData.value = data
            SPUtil.getInstance().putString(USER_INFO_KEY, Gson().toJson(data))
        }
        bean
    }

    /**
     * qq登录需要调用的回调
     */
    fun qqOnActivityResultData(requestCode: Int, resultCode: Int, data: Intent?) {
        // The host activity's onActivityResult must call this, or the pending qqOneKeySign never
        // resumes.
        Tencent.onActivityResultData(
            requestCode,
            resultCode,
            data,
            qqSignImpl.iUiListener
        )
    }
}
