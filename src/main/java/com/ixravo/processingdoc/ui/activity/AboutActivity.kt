/*
 * Fills the about screen from this app's own package data: its version name, label and launcher
 * icon, plus a fixed contact line, all set once when the activity is created.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixravo.processingdoc.R

class AboutActivity : AppCompatActivity(R.layout.activity_about) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only versionName is read from this lookup; the label and icon come from applicationInfo
        // instead.
        val packageInfo  = packageManager.getPackageInfo(packageName,PackageManager.GET_META_DATA)
        findViewById<TextView>(R.id.version).text = packageInfo.versionName
        findViewById<TextView>(R.id.appName).text = applicationInfo.loadLabel(packageManager)
        findViewById<ImageView>(R.id.iv_icon).setImageDrawable(applicationInfo.loadIcon(packageManager))
        findViewById<TextView>(R.id.email).text = "联系我们:contact@mail.example"
    }
}
