/*
 * Converts dp to pixels by screen density, rounding: 10dp at density 2.75 gives 28.
 */
package com.ixravo.processingdoc.ui.view

import android.content.Context

object DimensionUtil {
    fun dip2px(context: Context, dpValue: Float): Int =
        (dpValue * context.resources.displayMetrics.density + 0.5f).toInt()
}
