/*
 * Settings screen that links to the privacy policy, the user agreement and the about page, and
 * offers account deletion and logout through AccountManager. While AccountManager.userInfoData
 * holds null, the logout button and the deletion row are hidden. Both account actions first
 * confirm in a dialog and do nothing useful without AccountManager.userId. Deletion calls
 * AccountManager.logOff inside lifecycleScope while a loading dialog is shown. On success it
 * closes the screen; on failure it toasts the returned message.
 */
package com.ixravo.processingdoc.ui.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.ixravo.processingdoc.R
import com.norritra.sign.AccountManager
import com.gyf.immersionbar.ImmersionBar
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.ui.AgreementContentActivity
import com.telnolin.myutils.ui.WebViewActivity
import kotlinx.coroutines.launch

/**
 * 设置界面
 */
class SettingActivity : AppCompatActivity(R.layout.activity_setting) {

    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Dark status-bar font so the icons stay readable over the screen's background.
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .init()

        // The observer only hides views when the value is null. It never sets them back to
        // visible, so they stay hidden for the life of this activity even if user info arrives
        // later.
        AccountManager.userInfoData.observe(this) {
            if (it == null) {
                findViewById<Button>(R.id.exitLogin).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.writeOff).visibility = View.GONE
            }
        }

        initListener()
    }

    private fun initListener() {
        //查看隐私协议
        findViewById<RelativeLayout>(R.id.privacy).setOnClickListener {
            WebViewActivity.goToPrivacyPolicy(this)
        }

        findViewById<RelativeLayout>(R.id.yonghu).setOnClickListener {
            startActivity(Intent(this, AgreementContentActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.writeOff).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("注销账号")
                .setMessage("")
                .setNegativeButton("取消") { _, _ -> }
                .setPositiveButton("确定") { _, _ ->
                    AccountManager.userId ?: let {
                        // With no userId the positive button ends here after a toast, so logOff is
                        // never reached while logged out.
                        toast("请先登录")
                        return@setPositiveButton
                    }

                    // Running in lifecycleScope ties the request to this activity, so it is
                    // cancelled if the screen is destroyed.
                    this@SettingActivity.lifecycleScope.launch {
                        loadingDialog.show()
                        val logOffRequest = AccountManager.logOff(this@SettingActivity)
                        // On success the screen closes. On failure it stays open and shows the msg
                        // from the result, so the user can retry.
                        if (logOffRequest.isSuccess) {
                            toast("注销成功")
                            finish()
                        } else {
                            toast(logOffRequest.msg)
                        }
                        // The loading dialog is dismissed after either branch.
                        loadingDialog.dismiss()
                    }
                }
                .show()
        }

        findViewById<RelativeLayout>(R.id.aboutUs).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }

        findViewById<Button>(R.id.exitLogin).setOnClickListener {
            // When userId is null the click does nothing, and no dialog appears.
            AccountManager.userId?.let {
                AlertDialog.Builder(this)
                    .setTitle("退出登录")
                    .setMessage("确定要退出登录吗？")
                    .setPositiveButton("确定") { _, _ ->
                        AccountManager.logout()
                        // The screen closes only after AccountManager.logout has run.
                        finish()
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .show()
            }
        }


    }


}
