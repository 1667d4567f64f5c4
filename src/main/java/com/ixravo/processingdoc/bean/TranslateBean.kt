/*
 * Holds one OCR result with its optional bitmap and two optional file paths, and joins the
 * translated text of its contents.
 */
package com.ixravo.processingdoc.bean

import android.graphics.Bitmap
import com.baidu.translate.ocr.entity.OcrContent
import com.baidu.translate.ocr.entity.OcrResult

class TranslateBean(
    val ocrResult: OcrResult,
    var bitmap: Bitmap?
) {
    var path: String? = null
    var oriPath: String? = null

    fun getDstText(): String {
        val builder = StringBuilder("")
        // Each OcrContent adds its dst text and any other entry adds a newline, so non-text
        // entries keep line breaks.
        ocrResult.contents.forEach {
            if(it is OcrContent){
                builder.append(it.dst)
            }else {
                builder.append("\n")
            }
        }
        return builder.toString()
    }
}
