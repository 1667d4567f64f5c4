/*
 * Wraps dialog_paper_test in a dialog whose two buttons end it in one of its two callbacks.
 */
package com.baidu.camera.ui

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import com.ixravo.processingdoc.R

/**
 * Offers the card-scan demo on the first visit: "sure" starts it, "cancel" or back declines.
 */
class PaperTestFunctionDialog(context: Context, private val onStartDemo: () -> Unit, private val onCancel: () -> Unit) :
    Dialog(context) {

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        // Set in init, before onCreate runs, so the views looked up there exist.
        setContentView(R.layout.dialog_paper_test)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setOnCancelListener { onCancel() }
        findViewById<View>(R.id.sure).setOnClickListener {
            // dismiss, unlike cancel, does not fire the cancel listener, so onCancel never runs
            // after sure.
            dismiss()
            onStartDemo()
        }
        findViewById<View>(R.id.cancel).setOnClickListener {
            // cancel fires the listener set above, so this button and back both end in onCancel.
            cancel()
        }
    }
}
