/*
 * Shows the signed-in user's name and membership label and turns taps on the screen's rows into
 * navigation. onViewCreated wires the click listeners first. It then observes
 * AccountManager.userInfoData with the view lifecycle, so the labels are rewritten on every
 * emission. The login row reads AccountManager.user at tap time to choose between opening
 * LoginActivity and confirming a logout. The report dialog is built once, on first use.
 */
package com.ixravo.processingdoc.ui.fragment

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.norritra.feedback.SendFeedbackActivity
import com.norritra.sign.AccountManager
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.dialog.ReportDialog
import com.ixravo.processingdoc.ui.activity.LoginActivity
import com.ixravo.processingdoc.ui.activity.OpeningMemberActivity
import com.ixravo.processingdoc.ui.activity.SettingActivity
import com.telnolin.myutils.ui.WebViewActivity

class MyFragment : Fragment(R.layout.fragment_my) {
    /**
     * Lazy, so requireActivity() runs only on the first tap, when the fragment is attached; every
     * later tap on the report row reuses this one dialog.
     */
    private val reportDialog by lazy {
        ReportDialog(requireActivity())
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // the requireView() calls inside the callback always find a view.
        AccountManager.userInfoData.observe(viewLifecycleOwner) {
            // A null value means no user info, so the name row shows the register/login prompt and
            // the type row shows the new-user registration label.
            if (it == null) {
                requireView().findViewById<TextView>(R.id.user_name)
                    .text = "注册/登录"
                requireView().findViewById<TextView>(R.id.user_type).text =
                    "新用户注册"
            } else {
                // isPermanentVip is tested before isVip, so a user with both flags sees the
                // permanent label rather than an expiry date.
                requireView().findViewById<TextView>(R.id.user_type).text = if (it.isPermanentVip)
                    "永久会员"
                else if (it.isVip)
                    "会员:${it.user_vipExpire}"
                else
                    "普通用户"
                requireView().findViewById<TextView>(R.id.user_name)
                    .text = it.user_nick
            }
        }
    }

    private fun initListener() {
        requireView().findViewById<LinearLayoutCompat>(R.id.login).setOnClickListener {
            // The branch uses AccountManager.user at click time, not the last observed value. With
            // no user it opens the login screen; otherwise logout runs only after the positive
            // button, and the negative button just dismisses the dialog.
            if (AccountManager.user == null)
                startActivity(Intent(requireContext(), LoginActivity::class.java))
            else {
                AlertDialog.Builder(requireContext())
                    .setTitle("退出登录")
                    .setMessage("是否要退出登录？")
                    .setPositiveButton("是") { _, _ ->
                        AccountManager.logout()
                    }
                    .setNegativeButton("否") { _, _ ->

                    }
                    .show()
            }
        }

        requireView().findViewById<ConstraintLayout>(R.id.open_vip).setOnClickListener {
            startActivity(Intent(requireContext(), OpeningMemberActivity::class.java))
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.my_setting).setOnClickListener {
            startActivity(Intent(requireContext(), SettingActivity::class.java))
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.customer_service).setOnClickListener {
            try {
                // The same address is used in both branches; any Exception from this first
                // startActivity sends the user to the in-app web view instead.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://TENANT_ID.kefu.easemob.com/webim/im.html?configId=YOUR_CONFIG_ID")
                    )
                )
            } catch (e: Exception) {
                // No app can open the link, so show it in the in-app web view
                startActivity(
                    WebViewActivity.getIntent(
                        requireContext(),
                        "https://TENANT_ID.kefu.easemob.com/webim/im.html?configId=YOUR_CONFIG_ID"
                    )
                )
            }
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.send_feedback).setOnClickListener {
            startActivity(Intent(requireContext(), SendFeedbackActivity::class.java))
        }

        requireView().findViewById<LinearLayoutCompat>(R.id.my_report).setOnClickListener {
            reportDialog.show()
        }
    }
}
