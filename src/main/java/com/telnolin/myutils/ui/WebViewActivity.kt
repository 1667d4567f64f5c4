/*
 * Hosts one WebView, built in code, that opens the URL passed in the launch Intent and keeps http
 * navigation inside the view. initSettings installs a client that sends custom and payment schemes
 * to other apps, cancels pages with certificate errors and hands downloads to external viewers.
 * The companion builds launch Intents for any URL or for policy pages.
 */
package com.telnolin.myutils.ui

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.telnolin.myutils.BaseConstant

/**
 * 加载web页面
 */
class WebViewActivity : AppCompatActivity() {

  /**
   * The WebView is created on first access, which is setContentView in onCreate, and is then
   * reused by initSettings and back handling.
   */
  private val webView: WebView by lazy { WebView(this) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(webView)

    // Without a url_key extra nothing is loaded and the page stays blank.
    intent?.getStringExtra(URL_KEY)?.let {
      webView.loadUrl(it)
    }
    initSettings(webView)
  }

  @SuppressLint("SetJavaScriptEnabled")
  private fun initSettings(view: WebView) {
    view.settings.run {
      javaScriptEnabled = true
      useWideViewPort = true
      loadWithOverviewMode = true
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // A secure page loads no plain http scripts or frames.
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
      }
      setSupportZoom(true)
      builtInZoomControls = true
      displayZoomControls = false
      domStorageEnabled = true
      cacheMode = WebSettings.LOAD_DEFAULT
      allowFileAccess = true
      javaScriptCanOpenWindowsAutomatically = true
      loadsImagesAutomatically = true
      defaultTextEncodingName = "utf-8"
      setGeolocationEnabled(true)
    }
    view.webViewClient = object : WebViewClient() {
      override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        // Links with this custom scheme become ACTION_VIEW Intents for another app. A failure is
        // only printed, and returning true keeps the WebView from loading the link itself.
        if (url.startsWith("dyhelper://")) {

          try {
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            this@WebViewActivity.startActivity(intent)
          } catch (e: Exception) {
            e.printStackTrace()
          }

          return true
        }

        // The second check also covers alipays:, so any URL beginning with alipay goes to the
        // payment app.
        if (url.startsWith("alipays:") || url.startsWith("alipay")) { //唤起支付
          try {
            this@WebViewActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
          } catch (e: Exception) {
            // Reached when starting the Intent throws, such as when no app handles the scheme. The
            // dialog offers the download page in a browser.
            AlertDialog.Builder(this@WebViewActivity)
              .setMessage("未检测到支付宝客户端，请安装后重试。")
              .setPositiveButton("立即安装") { _, _ ->
                val alipayUrl = Uri.parse("https://d.alipay.com")
                this@WebViewActivity.startActivity(Intent(Intent.ACTION_VIEW, alipayUrl))
              }.setNegativeButton("取消", null)
              .show()
          }
          return true
        }

        // http and https links return false, so the WebView loads them in place. Anything else,
        // for example tel:123, returns true and is dropped without being opened.
        return !(url.startsWith("http") || url.startsWith("https"))
      }

      override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler, error: SslError?) {
        handler.cancel() // 证书有误时不继续加载
      }

    }
    // The WebView does not fetch downloads itself. The URL is handed to whatever app views it,
    // unless the activity is already finishing.
    view.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
      if (isFinishing) return@setDownloadListener
      val uri = Uri.parse(url)
      val intent = Intent(Intent.ACTION_VIEW, uri)
      startActivity(intent)
    }
  }

  private fun startAlipayActivity(url: String) {
    try {
      val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
      intent.addCategory(Intent.CATEGORY_BROWSABLE)
      intent.component = null
      startActivity(intent)
      finish()
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }


  /**
   * Back steps through the WebView history first and closes the activity only when there is
   * nothing left to go back to.
   */
  override fun onBackPressed() {
    if (webView.canGoBack()) {
      webView.goBack()//返回上个页面
    } else {
      super.onBackPressed()
    }
  }


  /**
   * Each code is sent as the content_type query value, which selects the document the policy page
   * shows.
   */
  enum class ProtocolEnum(val code: String) {
    pp("pp"),//《隐私政策》
    ua("ua"),//《用户协议》
    sdk("sdk"),//《3rd》
    collectInfo("collectInfo"),//《信息收集业务》
    pay_protocol("pay_protocol"),//《付费协议》
    permissions("permissions"),

  }


  companion object {

    private const val URL_KEY = "url_key"

    fun getIntent(context: Context, url: String): Intent {
      return Intent(context, WebViewActivity::class.java).apply {
        putExtra(URL_KEY, url)
      }
    }

    fun gotoProtocolText(context: Context, type: ProtocolEnum) {
      val intent = Intent(context, WebViewActivity::class.java)
      // For type ua the URL carries content_type=ua, followed by the package name, channel, a
      // contact address, the app label and the company name.
      intent.putExtra(
        URL_KEY,
        "https://privacy.example/privacy_policy/aaa_android/main_entrance.html?" +
            "content_type=${type.code}&" +
            "pack_name=${context.packageName}&" +
            "channel=${BaseConstant.channel}&" +
            "email=contact@mail.example&" +
            "app_name=${context.packageManager.getApplicationLabel(context.applicationInfo)}&" +
            "companyName=示例工作室"
      )
      // An Application context has no task of its own, so starting an activity from it needs
      // FLAG_ACTIVITY_NEW_TASK.
      if (context is Application) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      context.startActivity(intent)
    }


    /**
     *@param context Context
     * 前往隐私条款
     */
    fun goToPrivacyPolicy(context: Context) {
      gotoProtocolText(context, ProtocolEnum.pp)
    }


  }
}
