package com.ixravo.processingdoc.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Doodles on a picture: strokes are kept in picture coordinates, with undo (back) and redo
 * (forward); save() posts the picture with the strokes drawn on it.
 */
class MyDoodleHelper(context: Context, private val bitmap: Bitmap) {
    private class Stroke(val path: Path, val width: Float)

    private val strokes = mutableListOf<Stroke>()
    private val undone = mutableListOf<Stroke>()
    private val canBack = MutableLiveData(false)
    private val canForward = MutableLiveData(false)
    private val saveBitmap = MutableLiveData<Bitmap?>()
    private var strokeWidth = 20f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    private val view = object : View(context) {
        /** Picture to view: the picture fitted and centred. */
        private val toView = Matrix()
        private val toPicture = Matrix()
        private var current: Stroke? = null

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            toView.setRectToRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()),
                RectF(0f, 0f, w.toFloat(), h.toFloat()), Matrix.ScaleToFit.CENTER)
            toView.invert(toPicture)
        }

        override fun onDraw(canvas: Canvas) {
            canvas.save()
            canvas.concat(toView)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            drawStrokes(canvas)
            canvas.restore()
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val p = floatArrayOf(event.x, event.y).also { toPicture.mapPoints(it) }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val stroke = Stroke(Path().apply { moveTo(p[0], p[1]) }, toPicture.mapRadius(strokeWidth))
                    current = stroke
                    strokes.add(stroke)
                    undone.clear()
                    refreshState()
                }
                MotionEvent.ACTION_MOVE -> current?.path?.lineTo(p[0], p[1])
                else -> current = null
            }
            invalidate()
            return true
        }
    }

    private fun drawStrokes(canvas: Canvas) {
        for (s in strokes) {
            paint.strokeWidth = s.width
            canvas.drawPath(s.path, paint)
        }
    }

    private fun refreshState() {
        canBack.value = strokes.isNotEmpty()
        canForward.value = undone.isNotEmpty()
    }

    fun getView(): View = view

    fun isCanBack(): LiveData<Boolean> = canBack

    fun isCanForward(): LiveData<Boolean> = canForward

    fun canGoBack() = strokes.isNotEmpty()

    fun canGoForward() = undone.isNotEmpty()

    fun back() {
        if (strokes.isNotEmpty()) undone.add(strokes.removeAt(strokes.lastIndex))
        refreshState()
        view.invalidate()
    }

    fun forward() {
        if (undone.isNotEmpty()) strokes.add(undone.removeAt(undone.lastIndex))
        refreshState()
        view.invalidate()
    }

    fun save() {
        val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        drawStrokes(Canvas(out))
        saveBitmap.value = out
    }

    fun getSaveBitmap(): LiveData<Bitmap?>? = saveBitmap

    fun getStrokeWidth() = strokeWidth

    fun setStrokeWidth(width: Float) {
        strokeWidth = width
    }
}
