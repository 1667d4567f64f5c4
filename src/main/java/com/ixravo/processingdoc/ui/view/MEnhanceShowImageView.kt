/*
 * Shows a before-and-after comparison of two bitmaps, split by a vertical line that the user drags
 * sideways: the before image appears left of the line and the after image right of it. setBitmap
 * stores both bitmaps. Once the view has a size, centerImage fits the before bitmap into the view
 * and derives the shared matrix, the line's travel limits, its touch box and the label positions;
 * onSizeChanged repeats this on resize. onDraw reads that state, while onTouchEvent only shifts
 * the touch box within the limits and redraws. Both bitmaps use one matrix, so the after bitmap
 * lines up only when it has the before bitmap's dimensions.
 */
package com.ixravo.processingdoc.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.ixravo.processingdoc.R
import kotlin.math.abs
import kotlin.math.min

/**
 * 支持左右拖动
 * 不支持缩放
 */
class MEnhanceShowImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Both bitmaps must be set for anything to draw. clear() recycles them, so a bitmap passed to
     * setBitmap must not be used again once it has been replaced here.
     */
    private var beforeBmp: Bitmap? = null
    private var afterBmp: Bitmap? = null

    /**
     * Maps bitmap pixels to view coordinates. It is set in centerImage and shared by both bitmaps.
     */
    private val imageMatrix by lazy { Matrix() }
    private var imagePaint = Paint().apply { isAntiAlias = true }

    private val imageRectF by lazy { RectF() }
    /**
     * Touch box of the divider: lineWidth wide, with the visible line at its horizontal centre,
     * and as tall as the fitted image.
     */
    private var moveLineRect = RectF()
    /**
     * Limits for moveLineRect's edges. Each lies half a lineWidth beyond an image edge, so the
     * line's centre can reach exactly the image's left and right edges.
     */
    private var leftMargin = 0f
    private var rightMargin = 0f
    private var lineWidth = DimensionUtil.dip2px(context, 50.0f) * 1.0f
    private var lineStrokeWidth = DimensionUtil.dip2px(context, 2.0f) * 1.0f

    private val moveDraw by lazy {
        resources.getDrawable(R.mipmap.move_point, null)
    }
    private var linePaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = lineStrokeWidth
    }

    private val rectW = DimensionUtil.dip2px(context, 67f)
    private val rectH = DimensionUtil.dip2px(context, 24f)
    private val bottomMargin = DimensionUtil.dip2px(context, 11f)
    private var textLeftRect = Rect(0, 0, rectW, rectH)
    private var textRightRect = Rect(0, 0, rectW, rectH)
    private val bgPaint = Paint().apply {
        isAntiAlias = true
        color = Color.parseColor("#FFFE913E")
        style = Paint.Style.FILL
    }
    private val textPaint = TextPaint().apply {
        isAntiAlias = true
        color = Color.WHITE
        textSize = DimensionUtil.dip2px(context, 14f).toFloat()
        textAlign = Paint.Align.CENTER
    }
    /**
     * Read once at construction. The vertical text centring in onDraw relies on textSize not
     * changing afterwards.
     */
    private val fm = textPaint.fontMetrics
    /**
     * Last pointer x seen. It is updated after every move, so each move applies only the delta
     * since the previous event.
     */
    private var eventX = 0f
    private var moveX = 0f
    /**
     * True only while a gesture that began inside moveLineRect is in progress.
     */
    private var isClick = false
    private var isUseParentH = false //图像缩放时 是否按照父布局的大小占比
    private var isUseTitle = false // 是否图片上使用tile

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.MEnhanceShowImageView)
        isUseParentH = ta.getBoolean(R.styleable.MEnhanceShowImageView_isUseParentH, true)
        isUseTitle = ta.getBoolean(R.styleable.MEnhanceShowImageView_isUseTitle, false)
        ta.recycle()
    }

    fun clear() {
        beforeBmp?.recycle()
        afterBmp?.recycle()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Nothing is drawn until setBitmap has supplied both images.
        if (canvas == null || beforeBmp == null || afterBmp == null) {
            return
        }
        if (isUseTitle) {
            // bottom >= rectH means the label's top is at or below the view's top edge. Labels
            // that would start above the view are skipped.
            if (textLeftRect.bottom >= rectH) {
                canvas.drawRect(textLeftRect, bgPaint)
                canvas.drawRect(textRightRect, bgPaint)
                val x = (textLeftRect.left + textLeftRect.width() / 2).toFloat()
                // Places the baseline so that the text's ascent-to-descent box is centred
                // vertically in the label rectangle.
                val y = (textLeftRect.bottom - textLeftRect.height() / 2 -
                        (fm.descent - (-fm.ascent + fm.descent) / 2))
                canvas.drawText("修复前", x, y, textPaint)
                val xr = (textRightRect.left + textRightRect.width() / 2).toFloat()
                canvas.drawText("修复后", xr, y, textPaint)
            }
        }
        canvas.drawBitmap(beforeBmp!!, imageMatrix, imagePaint)
        val moveY = moveLineRect.top
        val moveBottomY = moveLineRect.bottom
        val moveXLine = moveLineRect.right - lineWidth / 2

        //中心
        val lineCenterY = (moveBottomY + moveY) / 2

        // Draws into an offscreen layer covering the line's travel range. The XOR below then only
        // erases pixels inside this layer and leaves the before bitmap already on the canvas
        // untouched.
        canvas.saveLayer(
            leftMargin,
            moveY,
            rightMargin,
            moveBottomY,
            imagePaint
        )
        imageRectF.set(leftMargin, moveY, moveXLine, moveBottomY)
        // Opaque mask over everything left of the line.
        canvas.drawRect(imageRectF, imagePaint)
        // With XOR, wherever the after bitmap is opaque over the mask, both become transparent,
        // exposing the before bitmap left of the line. Right of the line there is no mask, so the
        // after bitmap shows.
        imagePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.XOR)
        canvas.drawBitmap(afterBmp!!, imageMatrix, imagePaint)
        // Reset so that the next draw with imagePaint is a plain draw again.
        imagePaint.xfermode = null
        canvas.restore()

        canvas.drawLine(moveXLine, moveY, moveXLine, moveBottomY, linePaint)
        val iconW = moveDraw.intrinsicWidth
        val iconH = moveDraw.intrinsicHeight
        // The icon is anchored at the touch box's left edge and centred vertically on the image.
        moveDraw.setBounds(
            moveLineRect.left.toInt(), (lineCenterY - iconH / 2).toInt(),
            (moveLineRect.left + iconW).toInt(), (lineCenterY + iconH / 2).toInt()
        )
        moveDraw.draw(canvas)
    }

    /**
     * Recycles the previous bitmaps before taking the new ones. If the view has no size yet,
     * fitting is left to onSizeChanged.
     */
    fun setBitmap(beforeBmp: Bitmap, afterBmp: Bitmap) {
        clear()
        this.beforeBmp = beforeBmp
        this.afterBmp = afterBmp
        imageMatrix.reset()
        if (width > 0 && height > 0) {
            resumeSize(width, height)
        }
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        resumeSize(w, h)
    }

    /**
     * When isUseParentH is set, the parent's width and 60% of its height replace this view's size;
     * for example, a 1000x1000 parent gives 1000x600.
     */
    private fun resumeSize(w: Int, h: Int) {
        var viewWidth = w
        var viewHeight = h
        //需要计算比例
        if (isUseParentH) {
            val group = parent as ViewGroup
            viewWidth = group.width
            viewHeight = (group.height * 0.6).toInt()
        }
        centerImage(viewWidth, viewHeight)
    }

    private fun centerImage(viewWidth: Int, viewHeight: Int) {
        // Without a bitmap there is nothing to fit, and the margins and touch box keep their
        // previous values.
        val bmp = beforeBmp ?: return
        if (viewWidth > 0 && viewHeight > 0) {
            val scaleH = viewHeight * 1.0f / bmp.height
            val scaleW = viewWidth * 1.0f / bmp.width
            // This scale fits the whole bitmap inside the view while keeping its aspect ratio.
            // Example: a 1000x600 view and a 2000x1000 bitmap give scaleH 0.6, scaleW 0.5 and
            // minScale 0.5.
            val minScale = min(scaleH, scaleW)
            val transX = ((viewWidth - bmp.width) / 2).toFloat()
            val transY = ((viewHeight - bmp.height) / 2).toFloat()
            imageMatrix.setTranslate(0f, 0f)
            // Scaling about the bitmap's centre and then shifting by half the size difference
            // centres the image. In the example the bitmap maps to (500,250)-(1500,750), then
            // moves by (-500,-200) to (0,50)-(1000,550).
            imageMatrix.setScale(minScale, minScale, bmp.width / 2.0f, bmp.height / 2.0f)
            imageMatrix.postTranslate(transX, transY)

            val imageWidth = bmp.width * minScale
            val noDrawW = when {
                // A fitted image as wide as the view lets the line travel across the whole width.
                imageWidth >= viewWidth -> 0f                           //放大滚动 左侧不空
                else -> {
                    (viewWidth - imageWidth) / 2            //缩小时，空出左右两侧
                }
            }
            val noDrawWR = when {
                imageWidth >= viewWidth -> viewWidth.toFloat()
                else -> imageWidth + (viewWidth - imageWidth) / 2
            }
            // Example: a 1000x1000 bitmap in a 1000x600 view scales to 600 wide, so noDrawW is 200
            // and noDrawWR is 800. The margins become 200 - lineWidth/2 and 800 + lineWidth/2.
            leftMargin = noDrawW - lineWidth / 2
            rightMargin = noDrawWR + lineWidth / 2

            val imageRectF = RectF()
            // Mapping an empty rect at the origin yields the bitmap's top-left corner in view
            // coordinates, and its top is the image's top edge. This local shadows the field of
            // the same name.
            imageMatrix.mapRect(imageRectF)

            val moveY = imageRectF.top
            val moveBottomY = moveY + bmp.height * minScale

            // The line starts at the view's horizontal centre, which is also the image's centre.
            val imageCenterX = viewWidth / 2.0f
            moveLineRect.set(
                imageCenterX - lineWidth / 2,
                moveY,
                imageCenterX + lineWidth / 2,
                moveBottomY
            )
            //放置修复前后标签
            if (isUseTitle) {
                val lineCenterX = (rightMargin + leftMargin) / 2
                // Left label sits at a quarter of the draggable span, the right one at three
                // quarters, measured from its left edge.
                val lineHCenterX = (lineCenterX - leftMargin) / 2
                // Labels sit bottomMargin above the image top. If that places them above the view,
                // onDraw skips them.
                val rectTop = moveY - bottomMargin - rectH
                textLeftRect.offsetTo(
                    (leftMargin + lineHCenterX - (rectW / 2)).toInt(),
                    rectTop.toInt()
                )
                textRightRect.offsetTo(
                    ((lineHCenterX + lineCenterX) - (rectW / 2)).toInt(),
                    rectTop.toInt()
                )
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                eventX = event.x
                // Only a press inside the touch box starts a drag. Returning true claims the
                // gesture and stops the parent from intercepting it.
                if (moveLineRect.contains(event.x, event.y)) {
                    isClick = true
                    parent.requestDisallowInterceptTouchEvent(true)
                    return true
                } else {
                    isClick = false
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves outside a drag are not consumed.
                if (!isClick) return false
                parent.requestDisallowInterceptTouchEvent(true)

                moveX = eventX - event.x
                //向左
                if (eventX - event.x >= 0) {
                    var left = moveLineRect.left - abs(moveX)
                    var right = moveLineRect.right - abs(moveX)
                    // Clamping keeps the box lineWidth wide at the limit, so the line's centre
                    // stops at the image's left edge.
                    if (left < leftMargin) {
                        left = leftMargin
                        right = leftMargin + lineWidth
                    }
                    moveLineRect.left = left
                    moveLineRect.right = right
                } else {
                    //向右
                    var left = moveLineRect.left + abs(moveX)
                    var right = moveLineRect.right + abs(moveX)
                    // Same clamp on the right, stopping the line's centre at the image's right
                    // edge.
                    if (right > rightMargin) {
                        right = rightMargin
                        left = rightMargin - lineWidth
                    }
                    moveLineRect.right = right
                    moveLineRect.left = left
                }
                invalidate()
                eventX = event.x
            }
            else -> {
            }
        }
        // Up and cancel events fall through to here. isClick is reset only by the next
        // ACTION_DOWN.
        return super.onTouchEvent(event)
    }
}
