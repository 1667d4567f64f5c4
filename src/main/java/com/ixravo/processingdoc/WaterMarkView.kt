/*
 * An image view that can overlay a tiled text watermark on its drawable and export what it
 * renders, optionally with a separately supplied bitmap placed on top. Adding or clearing the
 * watermark sets a flag and invalidates the view. onDraw then asks the shared watermark builder
 * for a bitmap sized to the drawable's intrinsic size and draws it through the image matrix, so it
 * follows the image's scaling. getCanvasBmp renders the view into a new bitmap, and when location
 * data has been set and the view state is 0, it also draws the extra bitmap inside the given
 * rectangle.
 */
package com.ixravo.processingdoc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.telnolin.myutils.show.iLog

class WaterMarkView(context: Context, attrs: AttributeSet?) :
    AppCompatImageView(context, attrs) {
    private var mBitmap: Bitmap? = null
    private var mRect: Rect? = null
    private var mMatrix: Matrix? = null
    /**
     * In getCanvasBmp only the value 0 enables the extra bitmap; null or any other value skips it.
     */
    private var mViewState: Int? = null
    private var mText = "请勿盗用"
    private var mColor = Color.parseColor("#FFFB9D11")
    private var isUseWaterMark:Boolean = false
    /**
     * These values change the shared instance, so every other caller of getWaterMarkUtilInstance
     * sees them too.
     */
    private val waterMarkUtil: WaterMarkUtil = WaterMarkUtil.getWaterMarkUtilInstance().apply {
        // 0.4 becomes a paint alpha of 102.
        mAlpha = 0.4f
        mTextSize = 14f
        inter = 20f
    }

    private val paint = Paint()

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The watermark bitmap is rebuilt on every draw, after the current color is written into
        // the shared builder.
        if (isUseWaterMark && drawable != null){
            waterMarkUtil.mColor = mColor
            val bitmap = waterMarkUtil.getMarkTextBitmap(
                context, mText,
                drawable.intrinsicWidth, drawable.intrinsicHeight
            )

            canvas?.apply {
                if (bitmap != null && imageMatrix !=null){
                    // The bitmap is built in the drawable's own pixel space, so drawing it through
                    // imageMatrix maps it onto the same area as the image.
                    drawBitmap(bitmap,imageMatrix,paint)
                }
            }
        }
    }

    /**
     * Stores the bitmap, matrix and target rectangle that getCanvasBmp reads; nothing is redrawn
     * here.
     */
    fun setLocationData(
        matrix: Matrix,
        bitmap: Bitmap,
        rect: Rect
    ) {
        this.mBitmap = bitmap
        this.mMatrix = matrix
        this.mRect = rect
    }

    fun setViewState(viewState: Int) {
        this.mViewState = viewState
    }

    /*** 添加水印  */
    fun addWaterMark(mText: String, mColor: Int) {
       isUseWaterMark = true
        this.mText = mText
        this.mColor = mColor
        // invalidate schedules onDraw, which reads the flag, text and color set above.
        invalidate()
    }

    /*** 移除水印 */
    fun clearWaterMark() {
        isUseWaterMark = false
        invalidate()
    }

    /*** 获取合并后的图片 */
    fun getCanvasBmp(): Bitmap? {
        if (drawable == null) {
            iLog("空的 mDrawable ---->")
            return null
        }

        val width = width
        val height = height
        // Before layout the size is zero, so the stored extra bitmap is returned as it is,
        // possibly null, in place of a rendering.
        if (width <= 0 || height <= 0) {
            iLog("VIEW还没加载出来 newBmpW <= 0")
            return mBitmap
        }

        //第一步将原图绘制到Canvas上
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // draw renders the background, the drawable and the watermark from onDraw into bmp.
        draw(canvas)

        //第二部绘制签名
        if (mBitmap != null && mRect != null && mMatrix != null) {
            if (mViewState == 0) {
                val myBitmap = mBitmap!!
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas1 = Canvas(bitmap)
                // The stored matrix is applied while copying, so newBitmap has the transformed
                // size.
                val newBitmap = Bitmap.createBitmap(
                    myBitmap, 0, 0,
                    myBitmap.width, myBitmap.height, mMatrix, false
                )
                canvas1.drawColor(Color.TRANSPARENT)
                val rect = Rect(0, 0, newBitmap.width, newBitmap.height)

                // Centers newBitmap in mRect. With a 300 px wide rect and a 200 px wide bitmap, dx
                // is 50 and the destination runs from left+50 to right-50, so the bitmap is drawn
                // at its own width. An odd difference leaves the destination one pixel larger.
                val dx = (mRect!!.width() - newBitmap.width) / 2
                val dy = (mRect!!.height() - newBitmap.height) / 2

                val rect2 = Rect(mRect!!.left + dx, mRect!!.top +
                        dy, mRect!!.right - dx, mRect!!.bottom - dy)
                canvas1.drawBitmap(newBitmap, rect, rect2, paint)
                // The layer has the view's size and is drawn at the origin, so mRect is read in
                // view coordinates.
                canvas.drawBitmap(bitmap, 0f, 0f, paint)
                iLog("绘制签名的内容完毕")
            }
        }
        // Returns the rendering even when no extra bitmap was drawn.
        return bmp
    }
}
