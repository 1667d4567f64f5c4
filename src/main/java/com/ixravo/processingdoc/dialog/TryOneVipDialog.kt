/*
 * A small centred dialog with two choices. One runs the action the caller passed to show, and the
 * other opens OpeningMemberActivity. Both choices dismiss the dialog afterwards.
 */
package com.ixravo.processingdoc.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.dylanc.longan.startActivity
import com.dylanc.longan.topActivity
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.ui.activity.OpeningMemberActivity

class TryOneVipDialog constructor(context: Context) : Dialog(context) {
    /**
     * Set by show(oneUseAction); null before that, so the first button then only dismisses.
     */
    private var oneUseAction: (() -> Unit)? = null

    init {
        window?.run {
            decorView.setBackgroundColor(Color.TRANSPARENT)
            decorView.setPadding(0, 0, 0, 0)
        }
        // Wraps its content on both axes instead of spanning the screen width.
        window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        setContentView(R.layout.dialog_try_vip)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.try_vip_one).setOnClickListener {
            oneUseAction?.invoke()
            dismiss()
        }
        findViewById<TextView>(R.id.open_vip).setOnClickListener {
            // Starts from longan's topActivity, not from the dialog's own context.
            topActivity.startActivity<OpeningMemberActivity>()
            dismiss()
        }
    }

    fun show(oneUseAction: () -> Unit) {
        // Stored before show() so the click handler in onCreate sees the latest action.
        this.oneUseAction = oneUseAction
        show()
    }
}
