// Stand-in for the Baidu picture-translation client (com.baidu.translate.ocr, not served): lines
// and their boxes come from tesseract (the Baidu OCR stand-in), the text is translated through
// BaiduApi.translation; results are delivered on the main thread.
package com.baidu.translate.ocr

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.baidu.ocr.sdk.Tesseract
import com.baidu.translate.ocr.entity.OcrContent
import com.baidu.translate.ocr.entity.OcrResult
import com.baidu.translate.ocr.entity.OcrResultDispatcher
import com.norritra.baiduocr.translateapi.BaiduApi
import java.io.File
import kotlin.concurrent.thread

interface OcrCallback {
    fun onOcrResult(result: OcrResult)
}

object OcrClientFactory {
    /**
     * appId and secretKey are ignored here, unlike the Baidu client, which authenticates its
     * requests with them.
     */
    @JvmStatic
    fun create(context: Context, appId: String, secretKey: String) = OcrClient(context)
}

class OcrClient internal constructor(private val context: Context) {
    fun getOcrResult(from: String, to: String, bitmap: Bitmap, callback: OcrCallback) {
        fun deliver(r: OcrResult) = Handler(Looper.getMainLooper()).post { OcrResultDispatcher.dispatch(r, callback) }
        thread {
            val lines = try {
                val file = File.createTempFile("ocr", ".png", context.cacheDir)
                try {
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    Tesseract.lines(file)
                } finally {
                    file.delete()
                }
            } catch (e: Exception) {
                deliver(OcrResult(1, e.message, emptyList()))
                return@thread
            }
            if (lines.isEmpty()) {
                deliver(OcrResult(0, null, emptyList()))
                return@thread
            }
            BaiduApi.translation(lines.joinToString("\n") { it.first }, from, to, { _, dst ->
                deliver(OcrResult(0, null, lines.mapIndexed { i, (src, rect) -> OcrContent(src, dst.getOrElse(i) { src }, rect) }))
            }, { deliver(OcrResult(2, it, emptyList())) })
        }
    }
}
