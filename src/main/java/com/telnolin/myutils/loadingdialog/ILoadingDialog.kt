/*
 * Fluent loading-dialog contract: call create first, then chain setMessage or setCancelable, then
 * show or dismiss.
 */
package com.telnolin.myutils.loadingdialog

import android.content.Context

interface ILoadingDialog {

  fun create(context: Context): ILoadingDialog

  fun setMessage(text: String): ILoadingDialog

  fun setCancelable(cancelable: Boolean): ILoadingDialog

  fun show()

  fun show(msg: String)

  fun dismiss()
}
