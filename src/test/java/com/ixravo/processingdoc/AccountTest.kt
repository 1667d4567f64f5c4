/*
 * Drives the account screens under Robolectric against a local AppServer, with NetworkUtil pointed
 * at it before each test and reset after. Tests type into views and click them, then wait on
 * toasts, finishing activities or server records. They check AccountManager, SPUtil and the texts
 * on the home screen's fourth tab. Sign-in goes through the real LoginActivity: agree to the
 * terms, ask for a code the server records, and submit it.
 */
package com.ixravo.processingdoc

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.ixravo.processingdoc.ui.activity.AboutActivity
import com.ixravo.processingdoc.ui.activity.HomeActivity
import com.ixravo.processingdoc.ui.activity.LoginActivity
import com.ixravo.processingdoc.ui.activity.OpeningMemberActivity
import com.ixravo.processingdoc.ui.activity.SettingActivity
import com.norritra.feedback.SendFeedbackActivity
import com.norritra.server.AppServer
import com.norritra.sign.AccountManager
import com.telnolin.myutils.ui.AgreementContentActivity
import com.telnolin.myutils.ui.WebViewActivity
import com.telnolin.myutils.utils.AESUtils
import com.telnolin.myutils.utils.NetworkUtil
import com.telnolin.myutils.utils.SPUtil
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Sign-in, the user on the "my" tab, logout/write-off, membership and payment, feedback, settings. */
class AccountTest : AppTest() {
    @Before
    fun startServer() {
        // Each test gets a fresh server address. Orders and feedback from earlier tests are
        // dropped, so the single() checks see only this test's entries.
        NetworkUtil.server = AppServer.start()
        AppServer.orders.clear()
        AppServer.feedback.clear()
    }

    @After
    fun stopServer() {
        AppServer.stop()
        // With server null, NetworkUtil.address sends later requests to each URL as given.
        NetworkUtil.server = null
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Robolectric's setup drives the activity through create, start and resume. An empty Intent is
     * used when none is given.
     */
    private fun <T : Activity> start(c: Class<T>, intent: Intent? = null) =
        Robolectric.buildActivity(c, intent ?: Intent()).setup().get()

    /**
     * Pops the next started intent from this activity's shadow, so each call returns the following
     * one, and asserts that it names class c.
     */
    private fun <T : Activity> Activity.next(c: Class<T>): Intent =
        shadowOf(this).nextStartedActivity.also { assertEquals(c.name, it.component!!.className) }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)

    /**
     * performClick returns false when no click listener ran, so a view with no action fails the
     * test here.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    /**
     * Presses the positive button of the newest AlertDialog, then idles so the work it posts can
     * run.
     */
    private fun confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Asks LoginActivity for a code for [phone] and waits until the server has sent it. */
    private fun requestCode(login: LoginActivity, phone: String): String {
        login.type(R.id.phone_edit, phone)
        login.click(R.id.get_code)
        // The code is read from the server's record, so the test does not depend on how the app
        // shows it.
        waitUntil { AppServer.code(phone) != null }
        return AppServer.code(phone)!!
    }

    private fun signIn(phone: String) {
        val login = start(LoginActivity::class.java)
        // Agreeing to the terms comes first; without it, the code request only shows a toast, as
        // the first test checks.
        login.click(R.id.privacy_link)
        login.type(R.id.code_edit, requestCode(login, phone))
        login.click(R.id.go_sign)
        // LoginActivity finishes itself after a successful sign-in, which is the signal this waits
        // for.
        waitUntil { login.isFinishing }
    }

    /** HomeActivity on its "my" tab (MyFragment). */
    private fun myTab() = start(HomeActivity::class.java).also {
        // Index 3 is the fourth home tab. Passing false switches to it without a scroll animation.
        it.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(3, false)
        idle()
    }

    private fun refreshInfo() {
        var ok: Boolean? = null
        // refreshInfo is a suspend call, so it runs in a main-thread coroutine. ok stays null
        // until it returns, and the wait polls for that.
        MainScope().launch { ok = AccountManager.refreshInfo().isSuccess }
        waitUntil { ok != null }
        assertTrue(ok!!)
    }

    @Test
    fun phoneCodeSignsInAfterWrongCodeAndQqAreRefused() {
        val login = start(LoginActivity::class.java)
        login.type(R.id.phone_edit, "13800000001")
        login.click(R.id.get_code)
        assertEquals("请先同意《隐私政策》和《用户协议》", toast())
        login.click(R.id.privacy_link)
        val code = requestCode(login, "13800000001")
        waitUntil { toast() == "验证码发送成功" }

        // A wrong code is refused with a toast and leaves the screen open.
        login.type(R.id.code_edit, "000000")
        login.click(R.id.go_sign)
        waitUntil { toast() == "验证码错误" }
        // A click on qqIcon must not leave a showing dialog or sign anyone in.
        login.click(R.id.qqIcon)
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(AccountManager.user)
        assertFalse(login.isFinishing)

        login.type(R.id.code_edit, code)
        login.click(R.id.go_sign)
        waitUntil { login.isFinishing }
        assertEquals("登录成功", toast())
        assertEquals("13800000001", AccountManager.user!!.user_mobile)
        val my = myTab()
        // A new HomeActivity shows the signed-in number and the label for a non-member.
        assertEquals("13800000001", my.text(R.id.user_name))
        assertEquals("普通用户", my.text(R.id.user_type))
    }

    @Test
    fun logoutAndWriteOffClearTheUser() {
        signIn("13800000002")
        val my = myTab()
        // While signed in, the login view acts as logout. Confirming it clears the user and stores
        // an empty string under user_info_k.
        my.click(R.id.login)
        confirm()
        assertNull(AccountManager.user)
        assertEquals("注册/登录", my.text(R.id.user_name))
        assertEquals("", SPUtil.getInstance().getString("user_info_k"))

        signIn("13800000002")
        // The same tab, still alive, shows the new user without being restarted.
        assertEquals("13800000002", my.text(R.id.user_name))
        my.click(R.id.my_setting)
        // SettingActivity is built from the intent the tab started, so it gets the same extras.
        val setting = start(SettingActivity::class.java, my.next(SettingActivity::class.java))
        // Write-off asks for confirmation and then finishes the settings screen.
        setting.click(R.id.writeOff)
        confirm()
        waitUntil { setting.isFinishing }
        assertEquals("注销成功", toast())
        assertNull(AccountManager.user)
        assertEquals("", SPUtil.getInstance().getString("user_info_k"))
        assertEquals("注册/登录", my.text(R.id.user_name))
    }

    @Test
    fun membershipListsOffersAndAlipayEndsUnpaid() {
        // The expected offers come from AppServer.offersFile. Each row must show its describe text
        // and contain ¥ followed by now_price.
        val offers = JSONArray(AppServer.offersFile.readText())
        val member = start(OpeningMemberActivity::class.java)
        val list = member.findViewById<ViewGroup>(R.id.vipListView)
        waitUntil { list.childCount > 0 }
        assertEquals(offers.length(), list.childCount)
        for (i in 0 until offers.length()) {
            val row = list.getChildAt(i)
            assertEquals(offers.getJSONObject(i).getString("describe"), row.findViewById<TextView>(R.id.vipTitle).text)
            assertTrue(row.findViewById<TextView>(R.id.priceDes).text.contains("¥" + offers.getJSONObject(i).getString("now_price")))
        }
        // Paying while signed out opens LoginActivity instead.
        member.click(R.id.startPay)
        member.next(LoginActivity::class.java)

        signIn("13800000003")
        // With a key shared with the server, the order's fields also go encrypted.
        File(member.filesDir, "key").writeText("0123456789abcdef")
        list.getChildAt(0).performClick()
        member.click(R.id.startPay)
        // The payment step itself fails here with a toast, but only after the order has reached
        // the server.
        waitUntil { toast() == "此环境不支持支付宝支付" }
        val order = AppServer.orders.single()
        assertEquals(offers.getJSONObject(0).getString("now_price"), order["fee"])
        // The secret field decrypts with the same key to JSON whose fee equals the plain fee.
        assertEquals(order["fee"], JSONObject(AESUtils.decrypt(order["secret"])!!).getString("fee"))
        assertFalse(member.isFinishing)
        // An unpaid order grants no membership.
        assertFalse(AccountManager.isVip())
    }

    @Test
    fun memberSetOnServerShowsAfterRefresh() {
        signIn("13800000004")
        val my = myTab()
        // Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
        val day = 24 * 3600 * 1000L
        // The expiry is written in this pattern, and the label check below expects the same text
        // back.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        val month = format.format(Date(System.currentTimeMillis() + 30 * day))
        // Three expiries are tried. 30 days ahead shows the dated member label. 400 days ahead
        // shows a fixed label without the date. Yesterday falls back to the non-member label, with
        // isVip false.
        AppServer.setVip(AccountManager.userId!!, month)
        // A change on the server shows only after refreshInfo, and the open tab updates without a
        // restart.
        refreshInfo()
        assertEquals("会员:$month", my.text(R.id.user_type))
        assertTrue(AccountManager.isVip())
        AppServer.setVip(AccountManager.userId!!, format.format(Date(System.currentTimeMillis() + 400 * day)))
        refreshInfo()
        assertEquals("永久会员", my.text(R.id.user_type))
        AppServer.setVip(AccountManager.userId!!, format.format(Date(System.currentTimeMillis() - day)))
        refreshInfo()
        assertEquals("普通用户", my.text(R.id.user_type))
        assertFalse(AccountManager.isVip())
    }

    @Test
    fun feedbackWithTextIsStored() {
        // Feedback needs no sign-in. Empty text is refused with a toast, and the later single()
        // check shows it sent nothing.
        val my = myTab()
        my.click(R.id.send_feedback)
        val feedback = start(SendFeedbackActivity::class.java, my.next(SendFeedbackActivity::class.java))
        feedback.click(com.norritra.feedback.R.id.sendFeedback)
        assertEquals("请输入反馈内容", toast())
        feedback.type(com.norritra.feedback.R.id.inputText, "转换后表格错位")
        feedback.type(com.norritra.feedback.R.id.callText, "13800000005")
        feedback.click(com.norritra.feedback.R.id.sendFeedback)
        waitUntil { feedback.isFinishing }
        assertEquals("提交成功", toast())
        // The server keeps each submission; content and phone must arrive exactly as typed.
        val sent = AppServer.feedback.single()
        assertEquals("转换后表格错位", sent["content"])
        assertEquals("13800000005", sent["phone"])
    }

    @Test
    fun reportIsSentAsFeedbackAndAnUnreachableServerGivesTheFailure() {
        val my = myTab()
        my.click(R.id.my_report)
        // The report dialog's text is stored as feedback content.
        val report = ShadowDialog.getLatestDialog()
        report.findViewById<EditText>(R.id.reportText).setText("盗用他人作品")
        report.findViewById<View>(R.id.sureReport).performClick()
        waitUntil { toast() == "提交成功" }
        assertEquals("盗用他人作品", AppServer.feedback.single()["content"])
        // Once the server stops, sending again from the first dialog must give the failure toast.
        AppServer.stop()
        my.click(R.id.my_report)
        report.findViewById<View>(R.id.sureReport).performClick()
        waitUntil { toast() == "服务异常" }
    }

    @Test
    fun settingsOpenPagesAndAbout() {
        val my = myTab()
        my.click(R.id.my_setting)
        val setting = start(SettingActivity::class.java, my.next(SettingActivity::class.java))
        // While signed out, the logout and write-off entries are hidden.
        assertFalse(setting.findViewById<View>(R.id.exitLogin).isShown)
        assertFalse(setting.findViewById<View>(R.id.writeOff).isShown)
        setting.click(R.id.privacy)
        // Each entry must start its own page, and that page is then built from the intent to check
        // that it opens.
        start(WebViewActivity::class.java, setting.next(WebViewActivity::class.java))
        setting.click(R.id.yonghu)
        start(AgreementContentActivity::class.java, setting.next(AgreementContentActivity::class.java))
        setting.click(R.id.aboutUs)
        val about = start(AboutActivity::class.java, setting.next(AboutActivity::class.java))
        // The About page shows the build's VERSION_NAME and the app_name string.
        assertEquals(BuildConfig.VERSION_NAME, about.text(R.id.version))
        assertEquals(about.getString(R.string.app_name), about.text(R.id.appName))
    }
}
