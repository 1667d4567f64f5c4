/*
 * Wraps one Android Dialog inflated from a layout. Until create runs, the setters silently do
 * nothing and both show overloads throw IllegalStateException. Calling create again replaces the
 * held dialog.
 */
package com.telnolin.myutils.loadingdialog

import android.app.Dialog
import android.content.Context
import android.widget.TextView

import com.telnolin.myutils.R
import com.telnolin.myutils.createDialog

class LoadingDialogImpl : ILoadingDialog {

  // 加载对话框
  private var mProgressDialog: Dialog? = null

  override fun create(context: Context): ILoadingDialog {
    mProgressDialog = createDialog(context, R.layout.dialog_loading_myutils)
    return this
  }

  override fun setMessage(text: String): ILoadingDialog {
    // Writes into the dialogMsg TextView of the inflated layout. It is skipped when create has not
    // run or the layout has no such view.
    mProgressDialog?.findViewById<TextView>(R.id.dialogMsg)?.text = text
    return this
  }

  override fun setCancelable(cancelable: Boolean): ILoadingDialog {
    mProgressDialog?.setCancelable(cancelable)
    return this
  }

  override fun show() {
    // The no-argument show always resets the text to the default, overwriting any earlier
    // setMessage.
    setMessage("请稍后...")
    mProgressDialog?.show() ?: throw IllegalStateException("请先调用 create(Context) 方法创建对话框")
  }

  override fun show(msg: String) {
    setMessage(msg)
    mProgressDialog?.show() ?: throw IllegalStateException("请先调用 create(Context) 方法创建对话框")
  }

  override fun dismiss() {
    mProgressDialog?.dismiss()
  }
}
