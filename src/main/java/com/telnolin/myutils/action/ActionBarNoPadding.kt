/*
 * A title bar like ActionBar, but both branches inflate the same layout, so isBright only changes
 * the status bar font colour. Instead of fitsSystemWindows, it reserves status bar space with a
 * fixed top padding. It reads no title size attribute and has no startIcon accessor.
 */
package com.telnolin.myutils.action

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.gyf.immersionbar.ImmersionBar
import com.telnolin.myutils.R

class ActionBarNoPadding @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defSty: Int = 0
) : FrameLayout(context, attrs, defSty) {
    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ActionBar)
        val isBright = ta.getBoolean(R.styleable.ActionBar_isBright, true)
        if (ta.getBoolean(R.styleable.ActionBar_isBright,true)) {
            LayoutInflater.from(context).inflate(R.layout.item_action_bar_no_padding_myutils, this,true)
        }else{
            LayoutInflater.from(context).inflate(R.layout.item_action_bar_no_padding_myutils, this, true)
        }

        // 22dp is converted to pixels and truncated, so a density of 3 gives 66px. Left, right and
        // bottom padding are forced to 0, overriding any padding set in XML.
        setPadding(0,TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,22f,resources.displayMetrics).toInt(),0,0)

        // Without an Activity context, the back icon gets no click listener.
        if (context is Activity) {
            ImmersionBar.with(context).statusBarDarkFont(isBright).init()
            //返回
            findViewById<ImageView>(R.id.goBack).setOnClickListener { context.finish() }
        }
        //标题
        findViewById<TextView>(R.id.titleText).text = ta.getString(R.styleable.ActionBar_title)
        // Recycled only after the title is read.
        ta.recycle()
    }

    fun setTitle(text: CharSequence) {
        findViewById<TextView>(R.id.titleText).text = text
    }
}
