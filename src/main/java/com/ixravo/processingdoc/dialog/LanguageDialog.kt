/*
 * Shows a bottom sheet with six language rows. Tapping one records its tag as `currentLanguage`,
 * reports the `LanguageEnum` with the same code to the callback from `show`, and closes. The row
 * whose tag equals `currentLanguage` when the dialog is first created starts out selected.
 */
package com.ixravo.processingdoc.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.LanguageEnum

class LanguageDialog(context: Context) : Dialog(context) {
    var currentLanguage: String
    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        setContentView(R.layout.dialog_choice_language)
        // "zh" is the starting selection unless the caller assigns `currentLanguage` before the
        // first show.
        currentLanguage = "zh"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val items = listOf<RelativeLayout>(
            findViewById(R.id.zhLanguage),
            findViewById(R.id.enLanguage),
            findViewById(R.id.jpLanguage),
            findViewById(R.id.kotLanguage),
            findViewById(R.id.ruLanguage),
            findViewById(R.id.ptLanguage),
        )
        // The highlight is set only once, during creation. Later changes to `currentLanguage` do
        // not move it.
        items.firstOrNull { it.tag == currentLanguage }?.let { it.isSelected = true }
        items.forEach {
            it.setOnClickListener {
                currentLanguage = it.tag.toString()
                // Throws if a row's tag matches no enum code. A new row needs a tag equal to an
                // existing `LanguageEnum` code.
                call?.invoke(LanguageEnum.values().first { it.code == currentLanguage })
                dismiss()
            }
        }
    }

    private var call: ((LanguageEnum) -> Unit)? = null
    fun show(call: (LanguageEnum) -> Unit) {
        this.call = call
        super.show()
    }
}
