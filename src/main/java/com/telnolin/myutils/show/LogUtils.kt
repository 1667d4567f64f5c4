/*
 * The warn and error extensions write to Logcat under a tag prefixed with myLog-. The tag defaults
 * to the receiver's simple class name.
 */
package com.telnolin.myutils.show

import android.util.Log

// d、i 级日志不输出
fun Any.dLog(text: String, tag: String = this::class.java.simpleName) {
}

fun Any.iLog(text: String?, tag: String = this::class.java.simpleName) {
}

fun Any.wLog(text: String, tag: String = this::class.java.simpleName) {
  Log.w("myLog-$tag", text)
}

fun Any.eLog(text: String, tag: String = this::class.java.simpleName) {
  Log.e("myLog-$tag", text)
}
