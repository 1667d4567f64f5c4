/*
 * Returns a fresh LoadingDialogImpl on each call; callers must still call create on it.
 */
package com.telnolin.myutils.loadingdialog

object LoadingDialogManager {
  fun createLoadingDialog(): ILoadingDialog {
    return LoadingDialogImpl()
  }
}
