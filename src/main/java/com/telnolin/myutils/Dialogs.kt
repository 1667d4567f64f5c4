package com.telnolin.myutils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * A title-less dialog on a transparent window showing the given layout.
 */
fun createDialog(context: Context, @LayoutRes layout: Int): Dialog = Dialog(context).apply {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(layout)
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
}

@JvmName("createDialogOn")
fun Context.createDialog(@LayoutRes layout: Int): Dialog = createDialog(this, layout)

fun Fragment.createDialog(@LayoutRes layout: Int): Dialog = createDialog(requireContext(), layout)
