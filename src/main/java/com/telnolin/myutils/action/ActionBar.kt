/*
 * A title bar view that inflates one of two layouts depending on the isBright attribute, and reads
 * its title text and title size from XML attributes during construction. When its context is an
 * Activity, it also sets the status bar font colour through ImmersionBar and makes the back icon
 * finish that Activity. After construction, setTitle replaces the text and startIcon exposes the
 * back icon.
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
import com.telnolin.myutils.utils.sp2px

class ActionBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defSty: Int = 0
) : FrameLayout(context, attrs, defSty) {
    /**
     * Looked up with findViewById on every access rather than cached.
     */
    val startIcon: ImageView
        get() = findViewById(R.id.goBack)

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ActionBar)
        // Defaults to true when the attribute is absent, which selects the first layout and dark
        // status bar font.
        val isBright = ta.getBoolean(R.styleable.ActionBar_isBright, true)
        if (ta.getBoolean(R.styleable.ActionBar_isBright, true)) {
            LayoutInflater.from(context).inflate(R.layout.item_action_bar_myutils, this, true)
        } else {
            LayoutInflater.from(context).inflate(R.layout.item_action_bar2_myutils, this, true)
        }
        // Lets the framework pad the bar for system window insets so its content is not drawn
        // under the status bar.
        fitsSystemWindows = true
        // When the context is not an Activity, such as a wrapped context, neither the status bar
        // styling nor the back click listener is applied.
        if (context is Activity) {
            ImmersionBar.with(context).statusBarDarkFont(isBright).init()
            //返回
            findViewById<ImageView>(R.id.goBack).setOnClickListener { context.finish() }
        }
        //标题
        findViewById<TextView>(R.id.titleText).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ta.getDimension(R.styleable.ActionBar_titleTextSize, sp2px(19f))
        )
        // The title size above is a pixel dimension with a default of sp2px(19f), hence
        // COMPLEX_UNIT_PX, and getString yields null when no title attribute is set.
        findViewById<TextView>(R.id.titleText).text = ta.getString(R.styleable.ActionBar_title)
        // Must run after every attribute read, since a recycled TypedArray cannot be used again.
        ta.recycle()
    }

    fun setTitle(text: CharSequence) {
        findViewById<TextView>(R.id.titleText).text = text
    }
}
