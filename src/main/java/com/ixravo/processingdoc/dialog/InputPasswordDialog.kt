/*
 * Asks for a password and delivers it either to a coroutine suspended in `inputPassword` or to a
 * callback stored by `show(call)`. OK resumes any pending continuation with the text, which may be
 * empty, and then invokes any callback. Cancel resumes with null and finishes the host activity.
 */
package com.ixravo.processingdoc.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.core.app.ComponentActivity
import com.ixravo.processingdoc.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class InputPasswordDialog(val context: ComponentActivity) : Dialog(context) {

    init {
        setContentView(R.layout.dialog_input_password)
    }

    private var call: ((String) -> Unit)? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.cancelPassword).setOnClickListener {
            dismiss()
            // The continuation is set to null right after resuming. A later click then finds
            // nothing to resume, and resuming the same continuation twice would throw.
            continuation?.resume(null)
            continuation = null
            // Declining to enter a password closes the whole activity, not just the dialog.
            context.finish()
        }
        findViewById<TextView>(R.id.okPassword).setOnClickListener {
            val password = findViewById<EditText>(R.id.inputPassword).text.toString()
            continuation?.resume(password)
            continuation = null
            // If both a continuation and a callback are set, both receive the same password.
            call?.invoke(password)
            dismiss()
        }
    }

    private var continuation: Continuation<String?>? = null
    /**
     * Suspends the caller until OK or cancel resumes it. The hint is reset on every call before
     * the dialog is shown.
     */
    suspend fun inputPassword(): String? = suspendCoroutine { cont ->
        continuation = cont
        findViewById<EditText>(R.id.inputPassword).hint = "请输入您的密码"
        super.show()
    }

    fun show(call: (String) -> Unit) {
        this.call = call
        super.show()
    }
}
