/*
 * Login screen that signs a user in by phone number plus SMS code, or by QQ or WeChat one-key
 * sign-in. The screen closes itself once AccountManager.userInfoData emits a non-null value, so
 * the sign-in handlers only start AccountManager calls and never finish the activity themselves.
 * Every action first reads the selected state of the privacy_link row, which each tap toggles, and
 * refuses to proceed without it. Network calls run in lifecycleScope, and onActivityResult hands
 * results back to AccountManager so the QQ flow can complete.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.lifecycleScope
import com.ixravo.processingdoc.R
import com.norritra.sign.AccountManager
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.ui.AgreementContentActivity
import com.telnolin.myutils.ui.WebViewActivity
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 登录页面通过观察 userInfoData 判断是否登录成功，如果登录成功则关闭该页面
class LoginActivity : AppCompatActivity(R.layout.activity_login) {
    /**
     * Created lazily on first show, then reused by the code-request, QQ and WeChat handlers.
     */
    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.signTitle).text = "欢迎使用${BaseConstant.appName}"
        initListener()
        // 监听用户登陆成功
        AccountManager.userInfoData.observe(this) {
            if (it != null) {
                // 登录成功
                this.finish()
            }
        }

        val agreement = SpannableString("《用户服务协议》")
        val privacy = SpannableString("《隐私政策》")
        // The span runs from 0 to the full length, so the whole bracketed title is tappable;
        // EXCLUSIVE_EXCLUSIVE keeps text appended before or after it from joining the clickable
        // range.
        agreement.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    AgreementContentActivity.startAgreementActivity(this@LoginActivity)
                }
            },
            0,
            agreement.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        privacy.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.goToPrivacyPolicy(this@LoginActivity)
                }
            },
            0,
            privacy.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val textView = findViewById<TextView>(R.id.user_xieyi)
        val sb = SpannableStringBuilder()
        sb.append("登录/注册即代表同意")
        sb.append(agreement)
        sb.append("和")
        sb.append(privacy)
        // The SpannedString copy keeps the ClickableSpans from the builder; they fire only because
        // LinkMovementMethod is installed on the same view below.
        textView.text = SpannedString(sb)
        findViewById<TextView>(R.id.user_xieyi).movementMethod =
            LinkMovementMethod.getInstance()
    }

    private fun initListener() {
        // Consent is held only as this view's selected state; each action handler reads it back
        // instead of keeping a separate flag.
        findViewById<LinearLayoutCompat>(R.id.privacy_link).setOnClickListener { v ->
            v.isSelected = !v.isSelected
        }
        findViewById<TextView>(R.id.get_code).setOnClickListener { v ->
            if (!findViewById<LinearLayoutCompat>(R.id.privacy_link).isSelected) {
                this.toast("请先同意《隐私政策》和《用户协议》")
                return@setOnClickListener
            }
            // Disabled before validation so repeated taps cannot start parallel requests; each
            // early exit below re-enables it.
            v.isEnabled = false
            val phone = findViewById<EditText>(R.id.phone_edit).text.toString()
            // 排除不合法的手机号
            if (phone.length != 11) {
                this.toast("手机号格式错误")
                v.isEnabled = true
                return@setOnClickListener
            }
            // Bound to the activity lifecycle, so the request and the countdown are cancelled if
            // the screen is destroyed.
            lifecycleScope.launch {
                loadingDialog.show()
                loadingDialog.setMessage("请稍后...")
                val response = AccountManager.getCode(this@LoginActivity, phone)
                if (!response.isSuccess) {
                    this@LoginActivity.toast("验证码发送失败")
                    loadingDialog.dismiss()
                    v.isEnabled = true
                    return@launch
                }
                this@LoginActivity.toast("验证码发送成功")
                loadingDialog.dismiss()
                // Counts 60 down to 1 with a one-second delay each, so the button stays disabled
                // for about a minute, first showing 60s and last 1s, before the label is restored.
                for (i in 60 downTo 1) {
                    findViewById<TextView>(R.id.get_code).text = "重新获取验证码${i}s"
                    delay(1000)
                }
                findViewById<TextView>(R.id.get_code).text = "获取验证码"
                v.isEnabled = true
            }
        }

        findViewById<TextView>(R.id.go_sign).setOnClickListener {
            if (!findViewById<LinearLayoutCompat>(R.id.privacy_link).isSelected) {
                this.toast("请先同意《隐私政策》和《用户协议》")
                return@setOnClickListener
            }
            val phone = findViewById<EditText>(R.id.phone_edit).text.toString()
            val code = findViewById<EditText>(R.id.code_edit).text.toString()
            // 排除不合法的手机号
            if (phone.length != 11) {
                this.toast("手机号格式错误")
                return@setOnClickListener
            }
            // 排除空的验证码
            if (code.isEmpty()) {
                this.toast("请输入验证码")
                return@setOnClickListener
            }

            lifecycleScope.launch {
                // On success only a toast is shown; the screen closes through the userInfoData
                // observer. On failure the message from the response is shown as is.
                val response = AccountManager.phoneSign(this@LoginActivity, phone, code)
                if (response.isSuccess) {
                    toast("登录成功")
                } else {
                    toast(response.msg)
                }
            }

        }

        findViewById<ImageView>(R.id.qqIcon).setOnClickListener {
            if (!findViewById<LinearLayoutCompat>(R.id.privacy_link).isSelected) {
                this.toast("请先同意《隐私政策》和《用户协议》")
                return@setOnClickListener
            }
            lifecycleScope.launch {
                loadingDialog.show()
                // The dialog is dismissed as soon as this suspending call returns; no result is
                // read here, so success is again seen only through userInfoData.
                AccountManager.qqOneKeySign(this@LoginActivity)
                loadingDialog.dismiss()
            }
        }
        findViewById<ImageView>(R.id.weIcon).setOnClickListener {
            if (!findViewById<LinearLayoutCompat>(R.id.privacy_link).isSelected) {
                this.toast("请先同意《隐私政策》和《用户协议》")
                return@setOnClickListener
            }
            lifecycleScope.launch {
                loadingDialog.show()
                AccountManager.wechatOneKeySign(this@LoginActivity)
                loadingDialog.dismiss()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The QQ sign-in result comes back as an activity result, so it must be passed to
        // AccountManager for the QQ flow to finish.
        AccountManager.qqOnActivityResultData(requestCode, resultCode, data)
    }

}
