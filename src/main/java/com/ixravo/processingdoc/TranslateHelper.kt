/*
 * Sends a bitmap to an OCR-and-translate client and returns the recognition result together with a
 * mutable ARGB_8888 copy of the image, with each recognized block's translation painted onto it.
 * Both entry points wrap the client's callback in suspendCoroutine. When the result carries a
 * nonzero error code, the caller resumes with an error response; otherwise it resumes with the
 * painted copy. For each block, a font size is searched downward until the longest translated line
 * fits the block's width or a floor size is reached, and then the text is drawn at the block's
 * position. The input bitmap itself is never drawn on.
 */
package com.ixravo.processingdoc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import com.baidu.translate.ocr.OcrCallback
import com.baidu.translate.ocr.OcrClient
import com.baidu.translate.ocr.OcrClientFactory
import com.baidu.translate.ocr.entity.OcrContent
import com.baidu.translate.ocr.entity.OcrResult
import com.ixravo.processingdoc.bean.TranslateBean
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.utils.sp2px
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object TranslateHelper {
    /**
     * Created on first use with the application context, so the OCR client is only built once a
     * translate method runs.
     */
    private val client: OcrClient by lazy {
        OcrClientFactory.create(BaseConstant.application, "YOUR_APP_ID", "YOUR_SECRET_KEY")
    }
    private val context = BaseConstant.application

    /**
     * 图片翻译，并绘制在Bitmap上
     */
    suspend fun bitmapTranslate2(fromLanguage: String, toLanguage: String, bitmap: Bitmap?) =
        suspendCoroutine<ResponseBean<TranslateBean>> {
            // A null bitmap resumes at once with an error and never reaches the OCR client.
            if (bitmap == null) {
                it.resume(ResponseBean.error("bitmap 为空"))
            } else {
                client.getOcrResult(fromLanguage, toLanguage, bitmap, object : OcrCallback {
                    override fun onOcrResult(ocr: OcrResult) {
                        // Any nonzero error code ends the call with the code and message in the
                        // error text, and nothing is drawn.
                        if (ocr.error != 0) {
                            it.resume(ResponseBean.error("code:${ocr.error},msg:${ocr.errorMsg}"))
                            this@TranslateHelper.iLog("图片翻译失败")
                            return
                        }
                        // Drawing goes onto a mutable ARGB_8888 copy, so the canvas can write to
                        // it and the caller's bitmap is left as it was.
                        val copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                        Canvas(copyBitmap).apply {
                            // A translucent black wash darkens the whole image so that the white
                            // translated text drawn next stands out from the original content.
                            drawColor(Color.parseColor("#66000000"))
                            val textPaint = Paint()
                            val resources = BaseConstant.application.resources
                            val application = BaseConstant.application
                            ocr.contents.forEach {
                                // Entries in the contents list that are not OcrContent are
                                // skipped.
                                if (it !is OcrContent) return@forEach
                                // Only the line with the most characters is measured, and ties
                                // keep the earlier line because a line replaces the current one
                                // only when it is strictly longer.
                                val splitText =
                                    it.dst.split("\n").reduceOrNull { acc, s -> if (acc.length < s.length) s else acc }
                                        ?: ""
                                val rect = Rect()
                                // Because the decrement comes before measuring, the first size
                                // tried is 13sp. The loop repeats only while sp is 8 or more, so
                                // 7sp is the smallest size ever measured. Example: if 13sp and
                                // 12sp are too wide and 11sp fits, sp ends at 11.
                                var sp = 14
                                do {
                                    sp -= 1
                                    val px = TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_SP,
                                        sp.toFloat(),
                                        resources.displayMetrics
                                    )
                                    textPaint.textSize = px
                                    textPaint.getTextBounds(
                                        splitText,
                                        0,
                                        splitText.length,
                                        rect
                                    )
                                } while (rect.width() > it.rect.width() && sp >= 8)

                                // A separate TextPaint is set up for drawing at the chosen sp
                                // size, because StaticLayout takes a TextPaint.
                                val tp = TextPaint()
                                tp.isAntiAlias = true
                                tp.color = Color.WHITE
                                tp.textSize = sp2px(application, sp.toFloat())
                                val left = it.rect.left.toFloat()
                                val top = it.rect.top.toFloat()
                                // save and restore bracket the translate, so one block's offset
                                // does not carry over to the next block.
                                save()
                                // Lines break at the image's right edge, measured from the box's
                                // left, so wrapped text can run past its box but not off the image.
                                val myStaticLayout = StaticLayout(
                                    it.dst,
                                    tp,
                                    copyBitmap.width - it.rect.left,
                                    Layout.Alignment.ALIGN_NORMAL,
                                    1f,
                                    0f,
                                    true
                                )
                                // StaticLayout draws from the canvas origin, so moving the origin
                                // to the box's top-left places the text there.
                                translate(left, top)
                                myStaticLayout.draw(this)
                                restore()
                            }
                        }
                        // Resumes with both the recognition result and the painted copy.
                        it.resume(ResponseBean.okData(TranslateBean(ocr, copyBitmap)))
                    }
                })
            }
        }

    /**
     * 图片翻译，并绘制在Bitmap上
     */
    suspend fun bitmapTranslate(fromLanguage: String, toLanguage: String, bitmap: Bitmap) =
        suspendCoroutine<ResponseBean<TranslateBean>> {
            // Same flow as bitmapTranslate2, but without a null check or a darkening wash. The
            // text is drawn in black on a white box as a single drawText call.
            client.getOcrResult(fromLanguage, toLanguage, bitmap, object : OcrCallback {
                override fun onOcrResult(ocr: OcrResult) {
                    if (ocr.error != 0) {
                        it.resume(ResponseBean.error("code:${ocr.error},msg:${ocr.errorMsg}"))
                        this@TranslateHelper.iLog("图片翻译失败")
                        return
                    }
                    val copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                    Canvas(copyBitmap).apply {
                        val paint = Paint().apply {
                            color = Color.BLACK
                            isAntiAlias = true
                        }

                        val paintWhite = Paint().apply {
                            color = Color.WHITE
                            isAntiAlias = true
                        }
                        ocr.contents.forEach {
                            if (it !is OcrContent) return@forEach
                            this@TranslateHelper.iLog("原文:${it.src},翻译:${it.dst}")
                            // split always returns at least one element, so reduce always has
                            // input. The line with the most characters wins.
                            val splitText =
                                it.dst.split("\n").reduce { acc, s -> if (acc.length < s.length) s else acc }
                            // The block's box is filled white to hide the original text before the
                            // translation is drawn over it.
                            drawRect(it.rect, paintWhite)
                            val rect = Rect()
                            // The first size measured is 19sp. The search stops at the first size
                            // that fits, or after measuring 4sp.
                            var sp = 20
                            do {
                                sp -= 1
                                paint.textSize = TypedValue.applyDimension(
                                    TypedValue.COMPLEX_UNIT_SP,
                                    sp.toFloat(),
                                    context.resources.displayMetrics
                                )
                                paint.getTextBounds(
                                    splitText,
                                    0,
                                    splitText.length,
                                    rect
                                )
                            } while (rect.width() > it.rect.width() && sp >= 5)

                            // drawText treats y as the baseline, so the text sits on the box's
                            // bottom edge. The whole string is drawn on that one baseline without
                            // wrapping.
                            drawText(
                                it.dst, 0, it.dst.length,
                                it.rect.left.toFloat(),
                                it.rect.bottom.toFloat(), paint
                            )
                        }
                    }
                    it.resume(ResponseBean.okData(TranslateBean(ocr, copyBitmap)))
                }
            })
        }
}
