/*
 * Shows a sign-in screen with QQ and WeChat one-key buttons, and marks whichever way was last
 * saved in preferences. A click records the chosen way in currentSignIn and starts the matching
 * AccountManager sign-in in the lifecycle scope. When a non-null user reaches the userInfoData
 * observer, that way is saved, a toast shows and the screen closes. QQ results come back through
 * onActivityResult.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.norritra.sign.AccountManager
import com.ixravo.processingdoc.R
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.utils.SPUtil
import kotlinx.android.synthetic.main.activity_sign_in.*
import kotlinx.coroutines.launch

class SignInActivity : AppCompatActivity(R.layout.activity_sign_in) {

    /**
     * Set by a button click before sign-in starts and read by the observer. If a user arrives
     * without a click, it stays 0 and 0 is what gets saved.
     */
    private var currentSignIn: Int = 0

    companion object {
        private const val QQ = 1;
        private const val WECHAT = 2;

        private const val PRE_SIGN_IN_KEY: String = "per_sign_in_k"

        /**
         * 返回0表示 没有登录
         * 返回1表示 qq登录
         * 返回2表示 wechat 登录
         */
        fun getSignInWay(): Int =
            SPUtil.getInstance().getInt(PRE_SIGN_IN_KEY, 0)

        /**
         * Stores the value unchecked, so getSignInWay returns whatever was put here.
         */
        fun putSignInWay(way: Int) {
            SPUtil.getInstance().putInt(PRE_SIGN_IN_KEY, way)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any stored value other than 1 or 2, including the default 0, hides both markers.
        when (getSignInWay()) {
            QQ -> {
                wechatPer.visibility = View.INVISIBLE
                qqPer.visibility = View.VISIBLE
            }
            WECHAT -> {
                wechatPer.visibility = View.VISIBLE
                qqPer.visibility = View.INVISIBLE
            }
            else -> {
                wechatPer.visibility = View.INVISIBLE
                qqPer.visibility = View.INVISIBLE
            }
        }
        qqLoginBtn.setOnClickListener {
            currentSignIn = QQ
            lifecycleScope.launch {
                AccountManager.qqOneKeySign(this@SignInActivity)
            }
        }
        wechatBtn.setOnClickListener {
            currentSignIn = WECHAT
            lifecycleScope.launch {
                AccountManager.wechatOneKeySign(this@SignInActivity)
            }
        }

        // The observer is only registered when nobody is signed in at creation. Otherwise only a
        // toast shows and the screen stays open.
        if (AccountManager.userInfoData.value != null) {
            this.toast("您已经登录")
        } else {
            AccountManager.userInfoData.observe(this) {
                if (it != null) {
                    // For example, a WeChat tap sets currentSignIn to 2. So 2 is saved here and
                    // the WeChat marker shows next time.
                    putSignInWay(currentSignIn)
                    this@SignInActivity.toast("登录成功")
                    finish()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to AccountManager, whatever the request code, for the QQ flow to
        // handle.
        AccountManager.qqOnActivityResultData(requestCode, resultCode, data)
    }
}
