package com.telnolin.myutils

import android.app.Application
import android.content.pm.PackageManager
import android.os.Environment
import com.telnolin.myutils.utils.MyUtils
import java.io.File

/**
 * App-wide values, read from the application that MyUtils.init was given.
 */
object BaseConstant {
    val application: Application get() = MyUtils.application

    /** Build channel such as "_ali", from the manifest meta-data CHANNEL. */
    val channel: String by lazy {
        application.packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString("CHANNEL") ?: ""
    }

    val appName: String by lazy { application.applicationInfo.loadLabel(application.packageManager).toString() }

    val versionName: String by lazy {
        application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: ""
    }

    val cacheDir: File get() = application.cacheDir

    /** <external storage>/Download/<packageName>, where the app saves its files. */
    val appDownloadPath: String
        get() = "${Environment.getExternalStorageDirectory().absolutePath}/Download/${application.packageName}"
}
