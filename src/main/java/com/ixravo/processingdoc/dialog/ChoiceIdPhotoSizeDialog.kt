/*
 * Shows a centered dialog for picking one of six ID photo sizes, then opens IdPhotoCameraActivity
 * with that size. The layout is set in init, so the lazy ViewSingleChoiceHelp can find its six
 * rows when onCreate first uses it. Row clicks overwrite result, which starts as inch1 to match
 * the preselected row.
 */
package com.ixravo.processingdoc.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.IdPhotoSize
import com.ixravo.processingdoc.ui.activity.IdPhotoCameraActivity
import com.telnolin.myutils.view.ViewSingleChoiceHelp

class ChoiceIdPhotoSizeDialog(context: Context) : Dialog(context) {
    private val viewSingleChoiceHelp by lazy {
        ViewSingleChoiceHelp(
            listOf(
                findViewById<LinearLayoutCompat>(R.id.size_id_photo_1inch) to IdPhotoSize.inch1,
                findViewById<LinearLayoutCompat>(R.id.size_id_photo_2inch) to IdPhotoSize.inch2,
                findViewById<LinearLayoutCompat>(R.id.size_id_photo_3inch) to IdPhotoSize.inch3,
                findViewById<LinearLayoutCompat>(R.id.size_id_photo_jsj) to IdPhotoSize.inchJsj,
                findViewById<LinearLayoutCompat>(R.id.size_id_photo_big1inch) to IdPhotoSize.inchBig1,
                findViewById<LinearLayoutCompat>(R.id.size_id_photo_jl) to IdPhotoSize.inchJl
            )
        )
    }
    var result = IdPhotoSize.inch1

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)
        setContentView(R.layout.dialog_choice_id_card_size)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewSingleChoiceHelp.setChoiceItem(IdPhotoSize.inch1)
        viewSingleChoiceHelp.onClickListener = {
            result = it
        }
        findViewById<TextView>(R.id.start_make).setOnClickListener {
            IdPhotoCameraActivity.start(result)
            dismiss()
            (context as? Activity
                ?: (context as? ContextWrapper)?.baseContext as? Activity)?.finish()
        }
    }
}
