/*
 * Draws a person bitmap scaled to cover a fixed-size photo and can render the same picture into a
 * new bitmap. setBitmap stores the bitmap and size and requests a layout, and onMeasure then
 * forces exactly that size whatever the specs allow. onDraw and getViewBitmap both go through
 * drawPerson. The background colour is also kept in a field, so the off-screen render can paint
 * it.
 */
package com.ixravo.processingdoc.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.max

/**
 * An ID photo: the cut-out person filling a w×h photo (centre crop) over the background colour.
 */
class IdentificationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var person: Bitmap? = null
    private var photoW = 1
    private var photoH = 1
    private var bgColor = Color.WHITE
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Sizes below 1 are raised to 1, so measuring and Bitmap.createBitmap never receive zero.
     */
    fun setBitmap(bitmap: Bitmap?, w: Int, h: Int) {
        person = bitmap
        photoW = max(w, 1)
        photoH = max(h, 1)
        requestLayout()
        invalidate()
    }

    override fun setBackgroundColor(color: Int) {
        bgColor = color
        super.setBackgroundColor(color)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) = setMeasuredDimension(photoW, photoH)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawPerson(canvas, width, height)
    }

    private fun drawPerson(canvas: Canvas, w: Int, h: Int) {
        val b = person ?: return
        // The larger ratio makes the bitmap cover the area, with the overflow split evenly. For
        // example, 200×400 into 100×100 scales by 0.5 to 100×200 and is drawn from y=-50 to 150.
        val scale = max(w / b.width.toFloat(), h / b.height.toFloat())
        val dw = b.width * scale
        val dh = b.height * scale
        canvas.drawBitmap(b, null, RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2), paint)
    }

    /** The photo at its set size, drawn apart from the screen (callable off the main thread). */
    fun getViewBitmap(): Bitmap {
        val out = Bitmap.createBitmap(photoW, photoH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(bgColor)
        drawPerson(canvas, photoW, photoH)
        return out
    }
}
