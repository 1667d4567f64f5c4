/*
 * Toast extensions for Context, Fragment, Dialog and View share one file-level Toast, so each new
 * toast cancels the one still showing. The non-Context receivers only forward to their context.
 */
package com.telnolin.myutils.show

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment

/**
 * toast封装
 */

private var toast: Toast? = null

fun Context.toast(text: String?) {
  if (text == null) {
    // iLog writes nothing, so a null text is dropped without any trace.
    iLog("toast 为空")
    return
  }
  toast?.cancel()
  toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
  toast?.show()
}

fun Fragment.toast(text: String?) {
  // requireContext throws if the fragment is not attached.
  requireContext().toast(text)
}

fun Dialog.toast(text: String?) {
  context.toast(text)
}

fun View.toast(text: String?) {
  context.toast(text)
}


/**
 * This variant has no null check and passes the text straight to makeText.
 */
fun Context.longToast(text: String?) {
  toast?.cancel()
  toast = Toast.makeText(this, text, Toast.LENGTH_LONG)
  toast?.show()
}

fun Fragment.longToast(text: String?) {
  requireContext().longToast(text)
}

fun Dialog.longToast(text: String?) {
  context.longToast(text)
}

fun View.longToast(text: String?) {
  context.longToast(text)
}
