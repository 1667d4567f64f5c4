package com.telnolin.myutils.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * 可缩放的ImageView：双指缩放、拖动、双击放大/还原，图片始终不离开视图边界
 */
class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val baseMatrix = Matrix()
    private val suppMatrix = Matrix()
    private val drawMatrix = Matrix()
    private val values = FloatArray(9)

    private val scale: Float
        get() = values.also { suppMatrix.getValues(it) }[Matrix.MSCALE_X]

    private val gestureSink = object : OnGestureListener {
        override fun onDrag(dx: Float, dy: Float) {
            suppMatrix.postTranslate(dx, dy)
            applyMatrix()
        }

        // No inertial scrolling: a fling ends where the drag ended.
        override fun onFling(startX: Float, startY: Float, velocityX: Float, velocityY: Float) {}

        override fun onScale(scaleFactor: Float, focusX: Float, focusY: Float) =
            onScale(scaleFactor, focusX, focusY, 0f, 0f)

        override fun onScale(scaleFactor: Float, focusX: Float, focusY: Float, dx: Float, dy: Float) {
            val factor = (scale * scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE) / scale
            suppMatrix.postScale(factor, factor, focusX, focusY)
            suppMatrix.postTranslate(dx, dy)
            applyMatrix()
        }
    }

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            gestureSink.onScale(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scaleDetector.isInProgress) return false
            gestureSink.onDrag(-distanceX, -distanceY)
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            gestureSink.onFling(e1?.x ?: e2.x, e1?.y ?: e2.y, velocityX, velocityY)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            gestureSink.onScale((if (scale < MID_SCALE) MID_SCALE else MIN_SCALE) / scale, e.x, e.y)
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        resetMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resetMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawable == null) return super.onTouchEvent(event)
        // A zoomed picture keeps the drag for itself; at the fitted size the parent pager may page.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(scale > MIN_SCALE)
            MotionEvent.ACTION_POINTER_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
        }
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    /** Fits the drawable centred in the view and drops any zoom. */
    private fun resetMatrix() {
        // Also called from the super constructor, before this class's fields exist.
        if (width == 0 || height == 0) return
        val d = drawable ?: return
        baseMatrix.reset()
        if (d.intrinsicWidth > 0 && d.intrinsicHeight > 0) {
            baseMatrix.setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
        }
        suppMatrix.reset()
        applyMatrix()
    }

    /** Shows base x zoom, moved so the picture is centred when smaller than the view and leaves no gap otherwise. */
    private fun applyMatrix() {
        val d = drawable ?: return
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(suppMatrix)
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        drawMatrix.mapRect(rect)
        fun shift(start: Float, end: Float, size: Float) = when {
            end - start <= size -> (size - (end - start)) / 2 - start
            start > 0 -> -start
            end < size -> size - end
            else -> 0f
        }
        val dx = shift(rect.left, rect.right, width.toFloat())
        val dy = shift(rect.top, rect.bottom, height.toFloat())
        suppMatrix.postTranslate(dx, dy)
        drawMatrix.postTranslate(dx, dy)
        imageMatrix = drawMatrix
    }

    private companion object {
        const val MIN_SCALE = 1f
        const val MID_SCALE = 2f
        const val MAX_SCALE = 3f
    }
}
