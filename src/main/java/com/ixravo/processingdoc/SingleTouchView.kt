/*
 * Keeps one bitmap's center, scale and degree and draws it turned about its center, with a padded
 * frame and a control point while editable. A touch either drags the center or, at the control
 * point, scales and turns the image about the center. After each change, updateLocation hands the
 * attached WaterMarkView the scale-and-rotate matrix, the bitmap and the rectangle it covers.
 * Nothing is passed on until a first layout has set the center and a view is attached.
 */
package com.ixravo.processingdoc

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * An image (a signature or stamp) moved by dragging it and scaled and turned by dragging its control
 * point. Its place is passed to a WaterMarkView, which draws it into the saved picture.
 */
class SingleTouchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var bitmap: Bitmap? = null
    /**
     * NaN until the first onSizeChanged puts the image in the middle; later size changes keep its
     * place.
     */
    private var centerX = Float.NaN
    private var centerY = Float.NaN
    private var scale: Float
    private var degree: Float
    private var editable: Boolean
    private val framePadding: Float
    private val controlLocation: Int
    private val controlDrawable: Drawable?
    private val density = resources.displayMetrics.density
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var waterMarkView: WaterMarkView? = null
    private var mode = 0
    private var lastX = 0f
    private var lastY = 0f
    private var downX = 0f
    private var downY = 0f

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SingleTouchView)
        // Only a bitmap drawable is taken; any other src leaves no image.
        bitmap = (a.getDrawable(R.styleable.SingleTouchView_src) as? BitmapDrawable)?.bitmap
        scale = a.getFloat(R.styleable.SingleTouchView_scale, 1f)
        degree = a.getFloat(R.styleable.SingleTouchView_degree, 0f)
        editable = a.getBoolean(R.styleable.SingleTouchView_editable, true)
        framePaint.color = a.getColor(R.styleable.SingleTouchView_frameColor, Color.WHITE)
        framePaint.strokeWidth = a.getDimension(R.styleable.SingleTouchView_frameWidth, 2 * density)
        framePadding = a.getDimension(R.styleable.SingleTouchView_framePadding, 8 * density)
        controlLocation = a.getInt(R.styleable.SingleTouchView_controlLocation, 2)
        controlDrawable = a.getDrawable(R.styleable.SingleTouchView_controlDrawable)
        a.recycle()
    }

    fun setImageBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        updateLocation()
        invalidate()
    }

    fun setEditable(editable: Boolean) {
        this.editable = editable
        invalidate()
    }

    fun setWaterMarkViewLocation(view: WaterMarkView) {
        waterMarkView = view
        updateLocation()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (centerX.isNaN()) {
            centerX = w / 2f
            centerY = h / 2f
        }
        updateLocation()
    }

    /**
     * Half the frame is half the scaled bitmap plus the padding: 200 wide at scale 1 with 8 px
     * padding gives 108.
     */
    private fun halfW() = (bitmap?.width ?: 0) * scale / 2 + framePadding

    private fun halfH() = (bitmap?.height ?: 0) * scale / 2 + framePadding

    /** The control point in view coordinates: left_top 0, right_top 1, right_bottom 2, left_bottom 3. */
    private fun controlPoint(): FloatArray {
        val x = if (controlLocation == 0 || controlLocation == 3) -halfW() else halfW()
        val y = if (controlLocation < 2) -halfH() else halfH()
        val r = Math.toRadians(degree.toDouble())
        // The corner offset is turned by degree about the center. With halfW 108, halfH 58 and
        // location 2 at 90 degrees, the offset (108, 58) becomes (-58, 108).
        return floatArrayOf(centerX + (x * cos(r) - y * sin(r)).toFloat(), centerY + (x * sin(r) + y * cos(r)).toFloat())
    }

    private fun updateLocation() {
        val b = bitmap ?: return
        val view = waterMarkView ?: return
        if (centerX.isNaN()) return
        val m = Matrix().apply {
            postScale(scale, scale)
            postRotate(degree)
        }
        // mapRect gives the axis-aligned bounds of the scaled, turned bitmap, without the padding.
        // A 200 by 100 bitmap turned 90 degrees gives 100 by 200, centered on the view point.
        val r = RectF(0f, 0f, b.width.toFloat(), b.height.toFloat()).also { m.mapRect(it) }
        view.setLocationData(m, b, Rect((centerX - r.width() / 2).toInt(), (centerY - r.height() / 2).toInt(),
            (centerX + r.width() / 2).toInt(), (centerY + r.height() / 2).toInt()))
        view.setViewState(0)
    }

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        if (centerX.isNaN()) return
        canvas.save()
        canvas.translate(centerX, centerY)
        canvas.rotate(degree)
        // The inner save scales only the bitmap, so the frame's stroke width and padding stay in
        // view pixels.
        canvas.save()
        canvas.scale(scale, scale)
        canvas.drawBitmap(b, -b.width / 2f, -b.height / 2f, null)
        canvas.restore()
        if (editable) {
            framePaint.style = Paint.Style.STROKE
            canvas.drawRect(-halfW(), -halfH(), halfW(), halfH(), framePaint)
        }
        canvas.restore()
        // The control point is drawn after the restore, in view coordinates, so its drawable stays
        // upright.
        if (!editable) return
        val c = controlPoint()
        val d = controlDrawable
        if (d != null) {
            d.setBounds((c[0] - d.intrinsicWidth / 2).toInt(), (c[1] - d.intrinsicHeight / 2).toInt(),
                (c[0] + d.intrinsicWidth / 2).toInt(), (c[1] + d.intrinsicHeight / 2).toInt())
            d.draw(canvas)
        } else {
            framePaint.style = Paint.Style.FILL
            canvas.drawCircle(c[0], c[1], 10 * density, framePaint)
        }
    }

    private fun inside(x: Float, y: Float): Boolean {
        // Turns the touch point back by -degree into the image's own axes, where the frame is a
        // plain rectangle.
        val r = Math.toRadians(-degree.toDouble())
        val dx = x - centerX
        val dy = y - centerY
        val lx = dx * cos(r) - dy * sin(r)
        val ly = dx * sin(r) + dy * cos(r)
        return Math.abs(lx) <= halfW() && Math.abs(ly) <= halfH()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (bitmap == null || centerX.isNaN()) return false
                val c = controlPoint()
                // The control point is tried first, within 24 dp. A non-editable image can still
                // be dragged by its body but not scaled or turned. Returning false on a miss
                // leaves the rest of the gesture to the views below.
                mode = when {
                    editable && hypot(x - c[0], y - c[1]) < 24 * density -> 2
                    inside(x, y) -> 1
                    else -> return false
                }
                downX = x
                downY = y
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == 1) {
                    centerX += x - lastX
                    centerY += y - lastY
                } else if (mode == 2) {
                    val before = hypot(lastX - centerX, lastY - centerY)
                    // Scale follows the change in distance from the center: a finger moving from
                    // 100 to 150 px away multiplies it by 1.5. It never drops below 0.1, and a
                    // previous point exactly on the center is skipped so nothing divides by zero.
                    if (before > 0) scale = (scale * hypot(x - centerX, y - centerY) / before).coerceAtLeast(0.1f)
                    // The degree grows by the change in the finger's angle around the center.
                    degree += Math.toDegrees(atan2(y - centerY, x - centerX).toDouble() - atan2(lastY - centerY, lastX - centerX).toDouble()).toFloat()
                }
                updateLocation()
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                // A body touch that moved less than the touch slop from its down point counts as a
                // click.
                if (mode == 1 && hypot(x - downX, y - downY) < ViewConfiguration.get(context).scaledTouchSlop) performClick()
                mode = 0
            }
            else -> mode = 0
        }
        // Stored for every event, including the down, so the first move measures from the down
        // point.
        lastX = x
        lastY = y
        return true
    }
}
