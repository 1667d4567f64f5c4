/*
 * Describes one focus shape, a rectangle or a ring, by its top-left position and size, and adds
 * its outline to a caller's Path. The constructor is private, so instances come from the companion
 * factories, which set width and height after construction; newBitmap takes them from the bitmap's
 * dimensions. draw adds a clockwise rectangle for RECTANGLE and a full 360-degree arc inside the
 * same bounds for RING, so several beans can be collected into one Path before it is drawn.
 */
package com.ixravo.processingdoc.bean

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path

class FocusViewBean private constructor(
    val type: Int,//1 矩形    2 圆
    val xPosition: Int,
    val yPosition: Int
) {
    /**
     * Read by draw as the shape's extent past its position: newRect(10, 20, 100, 50) spans 10 to
     * 110 across and 20 to 70 down.
     */
    var width = 0
    var height = 0
    var bitmap: Bitmap? = null

    fun draw(path: Path) {
        when (type) {
            RECTANGLE -> {
                path.addRect(
                    xPosition.toFloat(),
                    yPosition.toFloat(),
                    (xPosition + width).toFloat(),
                    (yPosition + height).toFloat(),
                    Path.Direction.CW
                )
            }
            RING -> {
                // A 360-degree sweep traces the oval inscribed in these bounds, which is a circle
                // when width equals height.
                path.addArc(
                    xPosition.toFloat(),
                    yPosition.toFloat(),
                    (xPosition + width).toFloat(),
                    (yPosition + height).toFloat(),
                    0f,
                    360f
                )
            }
        }
    }

    /**
     * Opens a layer of width by height at the canvas origin, fills it with a fixed colour, then
     * draws this shape's path on top with the given paint.
     */
    private fun drawFocusMask(canvas: Canvas, path: Path, paint: Paint) {
        val layerId: Int = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), paint)
        canvas.drawColor(Color.parseColor("#CC1C1C1C"))

        paint.setXfermode(null)
        when (type) {
            RECTANGLE -> {
                path.addRect(
                    xPosition.toFloat(),
                    yPosition.toFloat(),
                    (xPosition + width).toFloat(),
                    (yPosition + height).toFloat(),
                    Path.Direction.CW
                )
            }
            RING -> {
                path.addArc(
                    xPosition.toFloat(),
                    yPosition.toFloat(),
                    (xPosition + width).toFloat(),
                    (yPosition + height).toFloat(),
                    0f,
                    360f
                )
            }
        }
        canvas.drawPath(path, paint)
// 操作完 Paint 记得要还原状态
        paint.setXfermode(null)
        // Restoring to layerId composites the layer onto the canvas and undoes every save made
        // after it.
        canvas.restoreToCount(layerId)
    }

    companion object {
        private const val RECTANGLE = 1
        private const val RING = 2

        fun newRect(xPosition: Int, yPosition: Int, width: Int, height: Int): FocusViewBean {
            val focusViewBean = FocusViewBean(RECTANGLE, xPosition, yPosition)
            focusViewBean.width = width
            focusViewBean.height = height
            return focusViewBean
        }

        fun newRing(xPosition: Int, yPosition: Int, width: Int, height: Int): FocusViewBean {
            val focusViewBean = FocusViewBean(RING, xPosition, yPosition)
            focusViewBean.width = width
            focusViewBean.height = height
            return focusViewBean
        }

        fun newBitmap(xPosition: Int, yPosition: Int, bitmap: Bitmap): FocusViewBean {
            //todo 图片 类型
            val focusViewBean = FocusViewBean(RING, xPosition, yPosition)
            focusViewBean.width = bitmap.width
            focusViewBean.height = bitmap.height
            return focusViewBean
        }
    }
}
