/*
 * A full-width dialog pinned to the bottom of the screen that lets the user pick an output format
 * and a target app for sharing, and rename the output file. show stores the caller's callback and
 * then opens the dialog. onCreate then wires the views. The chosen format is tracked in
 * currentOutFormat through the choice helper's observer. Each share button passes that format and
 * its own AppType to the callback, then dismisses. The file name is written to the hosting
 * activity's TakeTranslateViewModel, so other users of that view model in the activity see it.
 */
package com.ixravo.processingdoc.dialog

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.lifecycle.ViewModelProvider
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.viewmodel.TakeTranslateViewModel
import com.telnolin.myutils.view.ViewSingleChoiceHelp

class OutFileDialog(val context: ComponentActivity) : Dialog(context) {
    /**
     * Scoped to the hosting activity, so this is the same TakeTranslateViewModel instance the
     * activity itself gets.
     */
    private val viewModel by lazy {
        ViewModelProvider(context).get(TakeTranslateViewModel::class.java)
    }

    /**
     * Stays null until show(call) runs, so share clicks before that invoke nothing but still
     * dismiss.
     */
    private var call: ((OutFormat, AppType) -> Unit)? = null

    /**
     * Lazy because findViewById only works after setContentView in init. Each layout row is paired
     * with the format it selects.
     */
    private val viewSingleChoiceHelp by lazy {
        ViewSingleChoiceHelp(
            listOf(
                findViewById<LinearLayoutCompat>(R.id.outWord) to OutFormat.word,
                findViewById<LinearLayoutCompat>(R.id.outPdf) to OutFormat.pdf,
                findViewById<LinearLayoutCompat>(R.id.outText) to OutFormat.txt,
                findViewById<LinearLayoutCompat>(R.id.outPic) to OutFormat.pic
            )
        )
    }

    /**
     * Starts as txt and is overwritten by the choice observer whenever the selection changes.
     */
    private var currentOutFormat = OutFormat.txt
    private val inputNewNameDialog by lazy {
        InputNewNameDialog(context)
    }

    /**
     * Window setup and content view happen at construction, before onCreate, so the lazy view
     * lookups find their views.
     */
    init {
        window?.run {
            decorView.setBackgroundColor(Color.TRANSPARENT)
            decorView.setPadding(0, 0, 0, 0)
        }
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        setContentView(R.layout.dialog_out_file)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeds the helper with the current format before observing it.
        viewSingleChoiceHelp.setChoiceItem(currentOutFormat)
        viewSingleChoiceHelp.currentChoiceItem.observe(context) {
            // A null choice is ignored and the previous format is kept.
            it ?: return@observe
            currentOutFormat = it
        }
        findViewById<TextView>(R.id.take_pic_name).run {
            // The generated default is stored in the view model at once, so a name exists even if
            // the user never edits it.
            val defName = viewModel.generateDefName()
            viewModel.setGenerateFileName(defName)
            text = defName
        }
        findViewById<LinearLayoutCompat>(R.id.wechat_share).setOnClickListener {
            // The format is read at click time, so it reflects the latest selection.
            call?.invoke(currentOutFormat, AppType.wechat)
            dismiss()
        }
        findViewById<LinearLayoutCompat>(R.id.qq_share).setOnClickListener {
            call?.invoke(currentOutFormat, AppType.qq)
            dismiss()
        }
        findViewById<LinearLayoutCompat>(R.id.other_share).setOnClickListener {
            call?.invoke(currentOutFormat, AppType.other)
            dismiss()
        }
        findViewById<ImageView>(R.id.edit_icon).setOnClickListener {
            inputNewNameDialog.show {
                // A null result leaves both the stored name and the label unchanged.
                if (it != null) {
                    viewModel.setGenerateFileName(it)
                    findViewById<TextView>(R.id.take_pic_name).text = it
                }
            }
        }
        findViewById<TextView>(R.id.cancel_share).setOnClickListener {
            dismiss()
        }
    }

    fun show(call: (OutFormat, AppType) -> Unit) {
        // The callback must be set before super.show() so the handlers wired in onCreate can use
        // it.
        this.call = call
        super.show()
    }
}
