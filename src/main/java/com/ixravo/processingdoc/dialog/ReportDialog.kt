/*
 * A centred dialog where the user types report text and submits it. Submission goes through the
 * feedback module's SendViewModel. A loading dialog is shown while the request runs. It is
 * dismissed in both the success and the failure callback, each of which shows a toast.
 */
package com.ixravo.processingdoc.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import com.ixravo.processingdoc.R
import com.norritra.feedback.SendViewModel
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast

class ReportDialog(private val context: ComponentActivity) : Dialog(context) {
    /**
     * Built lazily against the activity, and reused for every submission from this dialog.
     */
    private val loadingDialog by lazy { LoadingDialogManager.createLoadingDialog().create(context) }

    init {
        window?.run {
            decorView.setBackgroundColor(Color.TRANSPARENT)
            decorView.setPadding(0, 0, 0, 0)
        }
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        setContentView(R.layout.dialog_report)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<View>(R.id.cancelReport).setOnClickListener {
            dismiss()
        }
        val reportText = findViewById<EditText>(R.id.reportText)
        findViewById<View>(R.id.sureReport).setOnClickListener {
            // The dialog closes before validation, so an empty input closes it too, with only the
            // toast left.
            dismiss()
            if (reportText.text.toString().isEmpty()) {
                toast("请输入举报内容")
                return@setOnClickListener
            }
            loadingDialog.show("提交中...")
            // Sent as the app sends its feedback, the report text as the content.
            ViewModelProvider(context)[SendViewModel::class.java].send(reportText.text.toString(), "", listOf(), {
                loadingDialog.dismiss()
                toast("提交成功")
            }) {
                loadingDialog.dismiss()
                toast(it)
            }
        }
    }
}
