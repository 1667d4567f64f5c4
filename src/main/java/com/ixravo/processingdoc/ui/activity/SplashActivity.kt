/*
 * Waits one second by posting to the window's decor view, then opens GuideActivity and finishes,
 * so Back from the guide does not return here.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixravo.processingdoc.R

/**
 * Launcher: shows the splash for a second, then the guide.
 */
class SplashActivity : AppCompatActivity(R.layout.activity_splash) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.postDelayed({
            startActivity(Intent(this, GuideActivity::class.java))
            finish()
        }, 1000)
    }
}
