/*
 * Holds a bitmap and the top-left position at which draw paints it; draw does nothing while bitmap
 * is null. newBitmap, the only shown way to build one, sets the bitmap.
 */
package com.ixravo.processingdoc.bean

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint

class FocusViewContentBean private constructor(
    val xPosition: Int,
    val yPosition: Int
) {
    var bitmap: Bitmap? = null

    fun draw(canvas: Canvas, paint: Paint) {
        bitmap?.let {
            canvas.drawBitmap(it, xPosition.toFloat(), yPosition.toFloat(), paint)
        }

    }

    companion object {


        fun newBitmap(xPosition: Int, yPosition: Int, bitmap: Bitmap): FocusViewContentBean {
            val focusViewBean = FocusViewContentBean(xPosition, yPosition)
            focusViewBean.bitmap = bitmap
            return focusViewBean
        }
    }
}
