/*
 * Collects non-empty watermark text and hands it to the callback given at construction, then
 * closes. Cancel closes without calling. Empty input shows a toast and leaves the dialog open.
 */
package com.ixravo.processingdoc.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.ixravo.processingdoc.R
import com.telnolin.myutils.show.toast

class InputWatermarkDialog(context: Context, var call: (String) -> Unit) :
    Dialog(context) {

    init {
        setContentView(R.layout.dialog_input_watermark)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.cancelWatermark).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.okWatermark).setOnClickListener {
            val s = findViewById<EditText>(R.id.inputWatermark).text.toString()
            if (s.isEmpty()) {
                toast("请输入水印内容")
                return@setOnClickListener
            }
            // The callback runs before the dialog closes. The field is not cleared, so showing
            // this instance again displays the last text.
            call.invoke(s)
            dismiss()
        }
    }
}
