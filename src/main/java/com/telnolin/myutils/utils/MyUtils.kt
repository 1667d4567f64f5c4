/*
 * Holds the Application handed to init, which must run before application is read, and one shared
 * Gson.
 */
package com.telnolin.myutils.utils

import android.app.Application
import com.google.gson.Gson

object MyUtils {
    lateinit var application: Application
        private set

    val gson = Gson()

    fun init(application: Application) {
        this.application = application
    }
}
