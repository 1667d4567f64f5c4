/*
 * Asks for a password twice in the same dialog and passes it on only when both entries match. The
 * first OK saves the entry in `firstPassword`, closes the dialog, and reopens it with a
 * confirmation hint. The second OK compares the two entries. For example, "abc" then "abc" calls
 * the callback with "abc", while "abc" then "abd" shows a mismatch toast and calls nothing.
 */
package com.ixravo.processingdoc.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.ixravo.processingdoc.R
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.launch

class SetPasswordDialog(val context: ComponentActivity) : Dialog(context) {

    /**
     * This is null while the first entry is awaited and holds that entry while the confirmation is
     * awaited.
     */
    private var firstPassword: String? = null

    init {
        setContentView(R.layout.dialog_input_filename)
    }

    private var call: ((String) -> Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelling discards the first entry, so the next OK starts the process over.
        findViewById<TextView>(R.id.cancelWatermark).setOnClickListener {
            firstPassword = null
            dismiss()
        }

        findViewById<TextView>(R.id.okWatermark).setOnClickListener {
            val password = findViewById<EditText>(R.id.inputWatermark).text.toString()
            if (password.isEmpty()) {
                toast("请输入您的密码")
                return@setOnClickListener
            }
            dismiss()
            if (firstPassword == null) {
                firstPassword = password
                context.lifecycleScope.launch {
                    findViewById<EditText>(R.id.inputWatermark).hint = "请重新输入密码"
                    // This calls the plain `show()`, not `show(call)`, so the stored callback and
                    // `firstPassword` survive into the confirmation step.
                    show()
                }
            } else if (password == firstPassword) {
                call?.invoke(password)
            } else {
                toast("两次密码输入不一致")
            }
            // The field is emptied after every accepted OK, so the confirmation and any later
            // attempt start blank.
            findViewById<EditText>(R.id.inputWatermark).setText("")
        }
    }

    fun show(call: (String) -> Unit) {
        this.call = call
        findViewById<EditText>(R.id.inputWatermark).hint = "请输入您的密码"
        // A mismatch does not reset `firstPassword`. Resetting it here makes each `show(call)`
        // begin again with the first entry.
        firstPassword = null
        super.show()
    }
}
