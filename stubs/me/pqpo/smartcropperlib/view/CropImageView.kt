// Stand-in for SmartCropper's CropImageView (me.pqpo.smartcropper, not served): an ImageView with
// four crop points in bitmap coordinates (top-left, top-right, bottom-right, bottom-left) that the
// user drags; crop() cuts that quadrilateral out, perspective-corrected. There is no edge-detection
// model here, so setImageToCrop selects the full image.
package me.pqpo.smartcropperlib.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ImageView
import kotlin.math.hypot
import kotlin.math.max

/**
 * SmartCropper's view also reads its own XML attributes (point and line colours, guide lines,
 * magnifier, edge midpoints), but this stub ignores them and passes only the ImageView ones on. It
 * always draws a fixed cyan outline with four corner circles, and dragging moves only those
 * corners.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ImageView(context, attrs) {
    private var bitmap: Bitmap? = null
    private var points = emptyArray<Point>()
    private var dragged = -1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.CYAN
        strokeWidth = 4f
        style = Paint.Style.STROKE
    }

    fun setImageToCrop(bmp: Bitmap) {
        bitmap = bmp
        setImageBitmap(bmp)
        setFullImgCrop()
    }

    fun setFullImgCrop() {
        val b = bitmap ?: return
        points = arrayOf(Point(0, 0), Point(b.width, 0), Point(b.width, b.height), Point(0, b.height))
        invalidate()
    }

    fun crop(): Bitmap {
        val p = points
        fun d(a: Point, b: Point) = hypot((a.x - b.x).toFloat(), (a.y - b.y).toFloat())
        val w = max(d(p[0], p[1]), d(p[3], p[2])).toInt().coerceAtLeast(1).toFloat()
        val h = max(d(p[0], p[3]), d(p[1], p[2])).toInt().coerceAtLeast(1).toFloat()
        val m = Matrix()
        m.setPolyToPoly(bitmapPoints(), 0, floatArrayOf(0f, 0f, w, 0f, w, h, 0f, h), 0, 4)
        val out = Bitmap.createBitmap(w.toInt(), h.toInt(), Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(bitmap!!, m, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    private fun bitmapPoints() = points.flatMap { listOf(it.x.toFloat(), it.y.toFloat()) }.toFloatArray()

    private fun toView() = Matrix(imageMatrix).apply { postTranslate(paddingLeft.toFloat(), paddingTop.toFloat()) }

    private fun viewPoints() = bitmapPoints().also { toView().mapPoints(it) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (points.isEmpty()) return
        val v = viewPoints()
        canvas.drawPath(Path().apply {
            moveTo(v[0], v[1])
            for (i in 2 until 8 step 2) lineTo(v[i], v[i + 1])
            close()
        }, paint)
        for (i in 0 until 8 step 2) canvas.drawCircle(v[i], v[i + 1], 20f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val b = bitmap ?: return false
        if (points.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val v = viewPoints()
                dragged = (0..3).minByOrNull { hypot(v[2 * it] - event.x, v[2 * it + 1] - event.y) }!!
            }
            MotionEvent.ACTION_MOVE -> if (dragged >= 0) {
                val xy = floatArrayOf(event.x, event.y)
                Matrix().also { toView().invert(it) }.mapPoints(xy)
                points[dragged].set(xy[0].toInt().coerceIn(0, b.width), xy[1].toInt().coerceIn(0, b.height))
                invalidate()
            }
            else -> dragged = -1
        }
        return true
    }
}
