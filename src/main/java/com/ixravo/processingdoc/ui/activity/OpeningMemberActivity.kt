/*
 * Shows a membership purchase screen: it loads the plan list, renders one selectable row per plan,
 * lets the user pick a payment channel and starts payment for the chosen plan. The chosen plan
 * lives in choiceItem and the channel in payType, and the startPay click reads both. A pair of
 * tabs switches the promotional image, and an agreement link opens an in-app web page. Closing is
 * intercepted once: the first finish call shows a retention dialog, and paths that must really
 * exit call super.finish directly.
 */
package com.ixravo.processingdoc.ui.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.ixravo.processingdoc.R
import com.norritra.pay.PayType
import com.norritra.pay.bean.VipItemBean
import com.norritra.pay.viewmodel.PayViewModel
import com.norritra.sign.AccountManager
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.createDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.ui.WebViewActivity
import com.telnolin.myutils.view.ViewSingleChoiceHelp
import kotlinx.coroutines.launch
import java.text.NumberFormat

/**
 * The layout is passed to the constructor, so findViewById works right after super.onCreate.
 */
class OpeningMemberActivity : AppCompatActivity(R.layout.activity_opening_member) {

    /**
     * Plan that startPay will buy; set to the last loaded plan if it is still null after loading,
     * and replaced whenever a row is tapped.
     */
    private var choiceItem: VipItemBean? = null

    private val payViewModel: PayViewModel by lazy {
        ViewModelProvider(this)[PayViewModel::class.java]
    }

    private val loadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    private val viewSingleChoiceHelp by lazy {
        ViewSingleChoiceHelp(
            listOf(
                //@formatter:off
                findViewById<TextView>(R.id.tequan) to findViewById<TextView>(R.id.tequan),
                findViewById<TextView>(R.id.pingjia) to findViewById<TextView>(R.id.pingjia),
                //@formatter:on
            )
        )
    }

    /** 弹出对话框挽留用户 */
    private var isFirst = true
    /**
     * Built on first show; the window width is MATCH_PARENT (-1) and the height is WRAP_CONTENT
     * (-2).
     */
    private val stayDialog by lazy {
        createDialog(R.layout.dialog_vip_stay).apply {
            window?.setLayout(-1, -2)
            // Calls super.finish instead of finish so the override does not show this dialog
            // again.
            findViewById<View>(R.id.pay_stay_close).setOnClickListener {
                dismiss()
                // 退出
                super@OpeningMemberActivity.finish()
            }
            // Reuses the startPay click handler, so the agreement, login and plan checks still
            // apply.
            findViewById<View>(R.id.open_vip_btn).setOnClickListener {
                dismiss()
                // 点击支付按钮
                this@OpeningMemberActivity.findViewById<TextView>(R.id.startPay).performClick()
            }
        }
    }

    /** PayType */
    var payType: PayType = PayType.ali

    /**
     * initListener runs before the list load, so payType and the tab observer are set up first.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        initListener()

        // Only informs the user; payment itself re-checks the user id and redirects to login.
        AccountManager.userInfoData.observe(this) {
            if (it == null) {
                toast("您还未登录")
            }
        }


        // A failed load is only logged; with null data the list is empty, no rows are added and
        // choiceItem stays null, so startPay does nothing.
        lifecycleScope.launch {
            loadingDialog.show()
            val vipListBean = payViewModel.getVipList()
            if (!vipListBean.isSuccess) iLog("加载会员列表失败")
            loadingDialog.dismiss()

            val vipList = vipListBean.data ?: listOf()
            // Defaults to the last plan, e.g. with ids 1, 2, 3 plan 3 starts selected.
            if (choiceItem == null) {
                choiceItem = vipList.lastOrNull()
            }
            // Holds the currently selected row so that a tap can clear its selected state before
            // marking the new one.
            var lastView: View? = null
            NumberFormat.getInstance().apply {
                //设置小数部分最大位数
                maximumFractionDigits = 2
            }
            vipList.forEach { item ->
                val view = LayoutInflater.from(findViewById<LinearLayoutCompat>(R.id.vipListView).context).inflate(
                    R.layout.item_vip,
                    findViewById<LinearLayoutCompat>(R.id.vipListView),
                    false,
                )
                // The tag carries the plan id so the row can be matched against choiceItem.
                view.tag = item.id
                findViewById<LinearLayoutCompat>(R.id.vipListView).addView(view)


                val isChoice = view.tag == choiceItem?.id
                if (isChoice) {
                    lastView = view
                }
                view.isSelected = isChoice

                view.setOnClickListener {
                    choiceItem = item
                    lastView?.isSelected = false
                    it.isSelected = true
                    lastView = it
                }

                view.findViewById<TextView>(R.id.vipTitle).text = item.describe
                val nowPrice = view.findViewById<TextView>(R.id.nowPrice)
                // The per-day text and the period suffix depend only on ids 1, 2 or 3; any other
                // id leaves both texts as inflated.
                when (item.id) {
                    1 -> nowPrice.text = " " + "0.65" + "/天"
                    2 -> nowPrice.text = " " + "0.30" + "/天"
                    3 -> nowPrice.text = "0.01" + "/天"
                }

                val priceDes = view.findViewById<TextView>(R.id.priceDes)
                when (item.id) {
                    1 -> priceDes.text = " ¥${item.now_price}/季"
                    2 -> priceDes.text = " ¥${item.now_price}/年"
                    3 -> priceDes.text = " ¥${item.now_price}终身"
                }
            }

        }

        // 会员服务协议链接
        val spannableString: SpannableString = SpannableString("《会员服务协议》")
        // The clickable span covers the whole bracketed title, so any tap on it opens the
        // agreement page.
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(
                        WebViewActivity.getIntent(
                            this@OpeningMemberActivity,
                            "http://docs.example/privacy_policy/aaa_jianbao/$packageName/pay_protocol.html?" +
                                "appName=${BaseConstant.appName}&companyName=示例企业&email=support@mail.example",
                        ),
                    )
                }
            },
            0,
            spannableString.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
        val agreementSpannItem = SpannableStringBuilder()
        agreementSpannItem.append("同意")
        // The start offset comes after the two-character prefix, so only the title is colored.
        val start = agreementSpannItem.length
        agreementSpannItem.append(spannableString)
        agreementSpannItem.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF338BFF")), start, agreementSpannItem.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        findViewById<TextView>(R.id.agreementText).apply {
            text = SpannedString(agreementSpannItem)
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun initListener() {
        // Selecting the first tab before observing makes the observer fire with the initial image.
        viewSingleChoiceHelp.setChoiceItem(findViewById<TextView>(R.id.tequan))

        viewSingleChoiceHelp.currentChoiceItem.observe(this) {
            if (it == findViewById<TextView>(R.id.tequan)) {
                findViewById<ImageView>(R.id.opening_member_content).apply {
                    val lp = layoutParams as ConstraintLayout.LayoutParams
                    // The ratio is set before loading so the ImageView height follows the image
                    // proportions: 1125 wide by 2952 high here, and 2580 high for the other image.
                    lp.dimensionRatio = "1125:2952"
                    layoutParams = lp
                }
                Glide.with(this).load(R.mipmap.ic_open_vip_c1)
                    .into(findViewById<ImageView>(R.id.opening_member_content))
            } else {
                findViewById<ImageView>(R.id.opening_member_content).apply {
                    val lp = layoutParams as ConstraintLayout.LayoutParams
                    lp.dimensionRatio = "1125:2580"
                    layoutParams = lp
                }
                Glide.with(this).load(R.mipmap.ic_open_vip_c2)
                    .into(findViewById<ImageView>(R.id.opening_member_content))
            }
        }

        // The two channel rows act as a radio pair: each click selects itself, clears the other
        // and sets payType.
        findViewById<LinearLayoutCompat>(R.id.aliPay).setOnClickListener {
            findViewById<LinearLayoutCompat>(R.id.aliPay).isSelected = true
            findViewById<LinearLayoutCompat>(R.id.wechatPay).isSelected = false
            payType = PayType.ali
        }
        findViewById<LinearLayoutCompat>(R.id.wechatPay).setOnClickListener {
            findViewById<LinearLayoutCompat>(R.id.aliPay).isSelected = false
            findViewById<LinearLayoutCompat>(R.id.wechatPay).isSelected = true
            payType = PayType.wx
        }
        // Clicking the row for the current payType (ali by default) syncs the initial highlight
        // with it.
        when (payType) {
            PayType.wx -> {
                findViewById<LinearLayoutCompat>(R.id.wechatPay).performClick()
            }
            PayType.ali -> {
                findViewById<LinearLayoutCompat>(R.id.aliPay).performClick()
            }
            else -> {}
        }


        // Posted so the button has been laid out and its width and height are non-zero for the
        // centre pivot.
        findViewById<TextView>(R.id.startPay).post {
            // Pulses between 90% and 110% of the button size around its centre, reversing every
            // 500 ms without end.
            ScaleAnimation(
                0.9f, 1.1f, 0.9f, 1.1f, findViewById<TextView>(R.id.startPay).width / 2f, findViewById<TextView>(R.id.startPay).height / 2f
            ).apply {
                repeatCount = Animation.INFINITE
                repeatMode = Animation.REVERSE
                duration = 500
            }.let {
                findViewById<TextView>(R.id.startPay).startAnimation(it)
            }
        }


        // Only users on the two listed channels must tick the agreement box; for every other
        // channel it is pre-checked and hidden.
        if (BaseConstant.channel != "_huawei" && BaseConstant.channel != "_oppo") {
            // 非华为、oppo 渠道默认同意协议并隐藏协议栏
            findViewById<CheckBox>(R.id.agreementCheckBox).isChecked = true
            findViewById<LinearLayoutCompat>(R.id.payAgreement).visibility = View.GONE
        }



        // Checks run in order: agreement first, then login, then a loaded plan.
        findViewById<TextView>(R.id.startPay).setOnClickListener {
            if (findViewById<CheckBox>(R.id.agreementCheckBox).isChecked.not()) {
                toast("请先同意《会员服务协议》")
                return@setOnClickListener
            }


            // With no user id it opens login and stops; the user must tap again after logging in.
            val userId = AccountManager.userId
            if (userId == null) {
                startActivity(Intent(this, LoginActivity::class.java))
                return@setOnClickListener
            }

            // Captured before launching so that a later row tap does not change the plan of this
            // payment.
            val item = choiceItem

            lifecycleScope.launch {
                if (userId != null && item != null) {
                    val bean =
                        payViewModel.startPay(this@OpeningMemberActivity, userId, item, payType)
                    // On success the account info is refreshed so the VIP status is current; the
                    // screen closes only if that refresh also succeeds, otherwise it stays open
                    // with an error toast.
                    if (bean.isSuccess) {
                        val bean1 = AccountManager.refreshInfo()
                        // 支付成功
                        if (!bean1.isSuccess) {
                            toast("vip信息刷新失败,${bean1.msg}")
                        } else {
                            toast("支付成功")
                            // super.finish skips the retention dialog after a completed purchase.
                            super@OpeningMemberActivity.finish()
                        }
                    } else {
                        toast(bean.msg)
                    }
                }
            }

        }
    }

    /** 弹出挽留对话框 */
    override fun finish() {
        // The first call shows the retention dialog instead of closing; every later call closes
        // normally.
        if (isFirst) {
            isFirst = false
            stayDialog.show()
        } else {
            super.finish()
        }
    }


    /**
     * Back goes through finish, so the retention dialog also applies to back presses.
     */
    override fun onBackPressed() {
        finish()
    }
}
