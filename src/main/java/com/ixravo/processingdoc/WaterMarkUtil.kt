/*
 * Builds a transparent square bitmap tiled with a text watermark rotated 45 degrees
 * counterclockwise, sized from a given width and height. Color, alpha, text size in sp and spacing
 * in dp are mutable fields read on each build. One shared instance is handed out by the companion
 * object, so settings made by one caller carry over to the next. The text bitmap can also be
 * wrapped in a drawable that repeats in both directions.
 */
package com.ixravo.processingdoc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import kotlin.math.sqrt

class WaterMarkUtil private constructor() {

    /**
     * 水印颜色
     */
    var mColor: Int = Color.BLACK

    /**
     * 水印Drawable透明度
     */
    var mAlpha = 0.1f //画笔透明度

    /**
     * 水印Drawable文字大小（sp）
     */
    var mTextSize = 18f

    /**
     * 水印单位间距（dp值）
     */
    var inter = 25f

    /**
     * Wraps the watermark bitmap in a BitmapDrawable that repeats on both axes, and returns null
     * when the bitmap could not be created.
     */
    private fun getMarkTextBitmapDrawable(
        gContext: Context,
        gText: String,
        width: Int,
        height: Int
    ): Drawable? {
        val mTextBitmap: Bitmap? = getMarkTextBitmap(gContext, gText, width, height)
        if (mTextBitmap != null) {
            val mTextDrawable = BitmapDrawable(gContext.resources, mTextBitmap)
            mTextDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
            mTextDrawable.setDither(true) //防抖动
            return mTextDrawable
        }
        return null
    }

    /**
     * Converts size and spacing to pixels and measures the text once. It then fills a square,
     * whose side is the diagonal of a square built on the larger of width and height, with
     * staggered rows of text.
     */
    fun getMarkTextBitmap(
        gContext: Context,
        gText: String,
        width: Int,
        height: Int
    ): Bitmap? {
        val mTextSizes = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, mTextSize, gContext.resources.displayMetrics
        )
        val inters = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, inter, gContext.resources.displayMetrics
        )
        // 获取斜边的长度(用正方形屏幕的对角线来进行平移对称的斜边设置)
        val screenWidth = width
        val screenHeight = height
        // Example: width 1000 and height 600 give sqrt(2,000,000), which truncates to a side of
        // 1414 pixels.
        val mSlope = (if (screenWidth > screenHeight) sqrt(
            (screenWidth * screenWidth * 2).toDouble()) else sqrt(
            (screenHeight * screenHeight * 2).toDouble())).toInt()
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // 得到文本的宽 高
        val rect = Rect()
        val mTextWidth: Int
        val mTextHeight: Int
        paint.textSize = mTextSizes
        // The text's bounds at this size set the grid's step sizes.
        paint.getTextBounds(gText, 0, gText.length, rect)
        mTextWidth = rect.width()
        mTextHeight = rect.height()
        // 创建一个方形的bitmap画板?理论上应该是1.4f斜边，但为了避免复杂的计算文字偏差，可以直接将容器的对角线作为底面大小
        var gTextBitmap: Bitmap? = null
        try {
            gTextBitmap =
                Bitmap.createBitmap(mSlope, mSlope, Bitmap.Config.ARGB_4444) //设置像素模式
            val textCanvas = Canvas(gTextBitmap)
            textCanvas.drawColor(Color.TRANSPARENT)
            // 设置画板内容
            paint.color = mColor
            paint.alpha = (255 * mAlpha).toInt()
            paint.isDither = true
            paint.isFilterBitmap = true //开启抖动和位图过滤
            // Before rotating, the origin is shifted by the gap between the larger dimension and
            // the square side, plus the spacing. With the numbers above and 50 px spacing, the
            // shift is (1000 - 1414 - 50, 1414 - 1000 + 50) = (-464, 464).
            if (screenWidth > screenHeight) {
                textCanvas.translate(
                    screenWidth - mSlope - inters, mSlope - screenWidth + inters
                )
            } else {
                textCanvas.translate(
                    screenHeight - mSlope - inters,
                    mSlope - screenHeight + inters
                )
            }
            //逆时针对齐坐标系旋转45度
            textCanvas.rotate(-45f)
            // Columns advance by text width plus spacing and rows by text height plus spacing,
            // each truncated to Int, from 0 up to the square side in rotated coordinates.
            var positionX = 0
            while (positionX <= mSlope) {
                var positionY = 0
                var j = 0
                while (positionY <= mSlope) {
                    /**
                     * 在这里对齐绘制Text，奇数行错开半个文本宽度
                     */
                    if (j % 2 == 0) {
                        textCanvas.drawText(gText, positionX.toFloat(), positionY.toFloat(), paint)
                    } else {
                        textCanvas
                            .drawText(
                                gText,
                                (positionX + mTextWidth / 2).toFloat(),
                                positionY.toFloat(),
                                paint
                            )
                    }
                    // j counts rows within one column and restarts at 0 for each column, so every
                    // column uses the same stagger pattern.
                    positionY = (positionY + inters + mTextHeight).toInt()
                    j++
                }
                positionX = (positionX + mTextWidth + inters).toInt()
            }
            textCanvas.save()
        } catch (e: OutOfMemoryError) {
            // 当因为OOM不能创建图片的时候，及时释放资源
            if (gTextBitmap != null && !gTextBitmap.isRecycled) {
                gTextBitmap.recycle()
                return null
            }
        }
        // When createBitmap itself throws, the reference is still null, so this returns null.
        return gTextBitmap
    }

    companion object{

        private var waterMarkUtil : WaterMarkUtil? = null

        /**
         * Creates the instance on the first call and returns that same instance on later calls.
         */
        fun getWaterMarkUtilInstance() : WaterMarkUtil{
            if (null == waterMarkUtil){
                waterMarkUtil = WaterMarkUtil()
            }
            return waterMarkUtil!!
        }

    }
}
