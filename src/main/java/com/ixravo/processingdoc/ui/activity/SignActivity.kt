/*
 * A phone-number and SMS-code sign-in screen: it shows clickable links to the service agreement
 * and privacy policy, a consent toggle, a code request button with a countdown, and a sign-in
 * button. Both buttons read the phone field and call suspend functions on AccountManager inside
 * lifecycleScope coroutines. The screen closes only when the user info it observes from
 * AccountManager becomes non-null.
 */
package com.ixravo.processingdoc.ui.activity

import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.ixravo.processingdoc.R
import com.norritra.sign.AccountManager
import com.norritra.sign.bean.UserInfo
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.ui.AgreementContentActivity
import com.telnolin.myutils.ui.WebViewActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SignActivity : AppCompatActivity(R.layout.activity_sign) {
    /**
     * Lazy, so the dialog is built on first use, after the activity exists to serve as its
     * context.
     */
    private val loadingDialog: ILoadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(this) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initListener()

        // A null value is ignored, so the screen stays open until some user info is published.
        val observe = Observer<UserInfo?> { bean ->
            bean?.let {
                finish()
            }
        }
        AccountManager.getUserInfoData().observe(this, observe)
        val agreement = SpannableString("《用户服务协议》")
        val privacy = SpannableString("《隐私政策》")
        // The span covers the whole bracketed title, from 0 to its length, and EXCLUSIVE_EXCLUSIVE
        // keeps text added at either edge from becoming clickable.
        agreement.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                AgreementContentActivity.startAgreementActivity(this@SignActivity)
            }
        }, 0, agreement.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        privacy.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                WebViewActivity.goToPrivacyPolicy(this@SignActivity)
            }
        }, 0, privacy.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<TextView>(R.id.user_xieyi).text =
            SpannedString(SpannableStringBuilder().apply {
                append("登录/注册即代表同意")
                append(agreement)
                append("和")
                append(privacy)
            })

        // Without this movement method, the ClickableSpans never receive taps.
        findViewById<TextView>(R.id.user_xieyi).movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initListener() {
        findViewById<LinearLayoutCompat>(R.id.privacy_link).setOnClickListener {
            // The selected state works as the consent checkbox, and the code button checks it
            // before doing anything.
            it.isSelected = !it.isSelected
        }
        findViewById<TextView>(R.id.get_code).setOnClickListener {
            if (!findViewById<LinearLayoutCompat>(R.id.privacy_link).isSelected) {
                toast("请先同意《隐私政策》和《用户协议》")
                return@setOnClickListener
            }
            // The button is disabled before validation to block repeated taps, and each early exit
            // below re-enables it.
            it.isEnabled = false
            val phone = findViewById<EditText>(R.id.phone_edit).text.toString()
            // Only the length is checked, so any 11 characters, letters included, pass this test.
            if (phone.length != 11) {
                toast("手机号格式错误")
                it.isEnabled = true
                return@setOnClickListener
            }
            // Because the coroutine is tied to the activity's lifecycle, closing the screen
            // cancels the request and the countdown.
            lifecycleScope.launch {
                loadingDialog.show()
                loadingDialog.message = "请稍后..."

                val requestCode = AccountManager.getCode(this@SignActivity, phone)
                if (!requestCode.isSuccess) {
                    toast("验证码发送失败")
                    loadingDialog.dismiss()
                    it.isEnabled = true
                    return@launch
                }
                toast("验证码发送成功")
                loadingDialog.dismiss()
                // Count down before a new code can be requested
                for (i in 60 downTo 1) {
                    // The label runs from 60s down to 1s at one-second steps, so the button stays
                    // disabled for about 60 seconds.
                    findViewById<TextView>(R.id.get_code).text = "重新获取验证码" + i + "s"
                    delay(1000)
                }
                findViewById<TextView>(R.id.get_code).text = "获取验证码"
                // it is the clicked view captured by the listener, so this re-enables the same
                // code button.
                it.isEnabled = true


            }

        }
        findViewById<TextView>(R.id.go_sign).setOnClickListener {
            val phone = findViewById<EditText>(R.id.phone_edit).text.toString()
            val code = findViewById<EditText>(R.id.code_edit).text.toString()
            if (phone.length != 11) {
                toast("手机号格式错误")
                return@setOnClickListener
            }
            if (code.isEmpty()) {
                toast("请输入验证码")
                return@setOnClickListener
            }
            // The result only produces a toast here, and closing the screen is left to the user
            // info observer.
            lifecycleScope.launch {
                val ret = AccountManager.phoneSign(this@SignActivity, phone, code)
                if(ret.isSuccess){
                    toast("登录成功")
                }else{
                    toast(ret.msg)
                }
            }
        }
    }
}
