/*
 * Signs in with a phone number and a verification code that AccountManager sets beforehand. sign
 * passes them to SignViewModel.phoneSign and turns the reply into a ResponseBean of UserInfo.
 */
package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.norritra.sign.bean.UserInfo
import com.norritra.sign.viewmodel.SignViewModel
import com.telnolin.myutils.bean.ResponseBean

class PhoneSignImpl : ISign {
    private var phone: String? = null
    private var code: String? = null

    override suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo> {
        val viewModel = ViewModelProvider(activity).get(SignViewModel::class.java)
        val phone1 = phone
        val code1 = code
        // This only catches values that were never set; empty strings still go to the server.
        if (phone1 == null || code1 == null) {
            return ResponseBean.error("手机号和验证码不能为空")
        }
        val bean = viewModel.phoneSign(phone1, code1)
        // A success reply with no data is still returned as an error, so callers always get
        // non-null data on success.
        return if (bean.isSuccess) {
            val data = bean.data
            if (data == null) ResponseBean.error("数据为空")
            else ResponseBean.okData(data)
        } else {
            ResponseBean.error(bean.msg)
        }
    }

    fun setPhone(phone: String) {
        this.phone = phone
    }

    fun setCode(code: String) {
        this.code = code
    }
}
