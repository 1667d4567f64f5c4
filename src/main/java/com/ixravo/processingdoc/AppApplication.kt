/*
 * Starts the app process: it initialises shared utilities, pre-initialises UMConfigure with the
 * build channel, starts the account and OCR managers, then seeds an "iv" file in private storage.
 */
package com.ixravo.processingdoc

import android.app.Application

import com.norritra.baiduocr.OCRManager
import com.norritra.sign.AccountManager
import com.umeng.commonsdk.UMConfigure
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.utils.MyUtils

import java.io.File
import java.io.FileOutputStream

class AppApplication : Application() {

  override fun onCreate() {
    super.onCreate()
    MyUtils.init(this)
    UMConfigure.preInit(this, "YOUR_UMENG_APPKEY", BaseConstant.channel)
    AccountManager.init(this)
    OCRManager.init(this)

    // Write the "iv" file once if it does not exist yet
    val file = File(filesDir, "iv")
    // Because of this existence check, changing the written bytes has no effect on installs that
    // already hold the file.
    if (!file.exists()) {
      val outputStream = FileOutputStream(file)
      outputStream.use {
        outputStream.write("NT90ImNaxP521463".toByteArray())
      }
    }

  }

}
