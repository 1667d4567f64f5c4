/*
 * Shows a centered dialog where the user types a new file name, and reports the result to a
 * callback when the dialog closes. `show` stores the callback. The dismiss listener is the only
 * place that calls it, so cancel, OK and any other close all report the same way. The callback
 * gets the typed text, or null when the field is empty.
 */
package com.ixravo.processingdoc.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ixravo.processingdoc.R
import com.telnolin.myutils.show.toast

class InputNewNameDialog(context: Context) : Dialog(context) {

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        // The layout is set in `init` rather than `onCreate`, so `show` can find and clear the
        // text field before `onCreate` has ever run.
        setContentView(R.layout.dialog_re_name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.cancelFileName).setOnClickListener {
            // Clearing the field here makes the dismiss listener report null, so cancelling is
            // never taken as a rename.
            findViewById<EditText>(R.id.newFileName).setText(null)
            dismiss()
        }
        findViewById<TextView>(R.id.okFileName).setOnClickListener {
            val s = findViewById<EditText>(R.id.newFileName).text.toString()
            // An empty name keeps the dialog open with a toast instead of closing. Empty input
            // reaches the callback only as null, through cancel or another kind of dismissal.
            if (s.isEmpty()) {
                toast("请输入新的文件名")
                return@setOnClickListener
            }
            dismiss()
        }
        // Any dismissal ends here, including back press or a touch outside. For example, typing
        // "a.pdf" and pressing OK calls the callback with "a.pdf".
        setOnDismissListener {
            val s = findViewById<EditText>(R.id.newFileName).text.toString()
            if (s.isEmpty()) {
                onRename?.invoke(null)
            } else {
                onRename?.invoke(s)
            }
        }
    }

    private var onRename: ((String?) -> Unit?)? = null
    fun show(onRename: (String?) -> Unit) {
        this.onRename = onRename
        // Each showing starts empty, so closing it untouched reports null, not an earlier name.
        findViewById<EditText>(R.id.newFileName).setText(null)
        super.show()
    }
}
