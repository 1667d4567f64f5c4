/*
 * Shows the user agreement text. The userAgreement string resource is formatted with the app's
 * label and a studio name, then placed in a TextView. The companion starts the screen from a given
 * Context.
 */
package com.telnolin.myutils.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.telnolin.myutils.R

/**
 * 用户协议
 */
class AgreementContentActivity : AppCompatActivity(R.layout.activity_agreement_content) {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val agreementContent = findViewById<TextView>(R.id.agreementContent)
    // The format arguments fill the resource's placeholders in order: the app label first, the
    // company name second.
    val content = getString(
      R.string.userAgreement,
      packageManager.getApplicationLabel(applicationInfo),
      "示例工作室",
    )
    agreementContent.text = content
  }

  companion object {
    fun startAgreementActivity(context: Context) {
      context.startActivity(Intent(context, AgreementContentActivity::class.java))
    }
  }
}
