package com.ixravo.processingdoc.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A pad the finger signs on. signature is what was drawn, on a transparent background, cut to the ink.
 */
class SignatureView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 8 * resources.displayMetrics.density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    val signature: Bitmap
        get() {
            val full = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            Canvas(full).drawPath(path, paint)
            if (path.isEmpty) return full
            val ink = RectF().also { path.computeBounds(it, true) }
            val pad = paint.strokeWidth
            val r = Rect((ink.left - pad).toInt(), (ink.top - pad).toInt(), (ink.right + pad).toInt(), (ink.bottom + pad).toInt())
            if (!r.intersect(0, 0, full.width, full.height)) return full
            return Bitmap.createBitmap(full, r.left, r.top, r.width(), r.height())
        }

    fun cleanPath() {
        path.reset()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> path.moveTo(event.x, event.y)
            MotionEvent.ACTION_MOVE -> path.lineTo(event.x, event.y)
        }
        invalidate()
        return true
    }
}
