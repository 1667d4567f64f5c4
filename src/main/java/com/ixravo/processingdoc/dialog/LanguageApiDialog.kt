/*
 * Shows a full-width sheet pinned to the bottom of the screen with seven language rows. Tapping a
 * row stores that row's view tag in `currentLanguage`. It then passes the `LanguageEnum` whose
 * code equals the tag to the callback set by `show`, and closes the dialog. Rows are matched to
 * enum values only through their tags.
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

class LanguageApiDialog(context: Context) : Dialog(context) {
    var currentLanguage: String

    init {
        window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
        setContentView(R.layout.dialog_choice_language_api)
        // Defaults to "zh", so unless a caller changes it first, the row tagged "zh" is the one
        // highlighted.
        currentLanguage = "zh"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val items = listOf<RelativeLayout>(
            findViewById(R.id.zhLanguage),
            findViewById(R.id.enLanguage),
            findViewById(R.id.jpLanguage),
            findViewById(R.id.korLanguage),
            findViewById(R.id.thLanguage),
            findViewById(R.id.ptLanguage),
            findViewById(R.id.ruLanguage)
        )
        // This runs in `onCreate`, which a Dialog runs once, on its first show. Only the value of
        // `currentLanguage` at that moment decides the highlighted row. If no tag matches, no row
        // is highlighted.
        items.firstOrNull { it.tag == currentLanguage }?.let { it.isSelected = true }
        items.forEach {
            it.setOnClickListener {
                currentLanguage = it.tag.toString()
                // `first` throws if no enum code equals the tag, so every row's tag must be one of
                // the `LanguageEnum` codes.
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
