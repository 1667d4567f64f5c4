// Stand-in for the Baidu picture-translation client's result entities (not served).
package com.baidu.translate.ocr.entity

import android.graphics.Rect
import com.baidu.translate.ocr.OcrCallback

class OcrContent(val src: String, val dst: String, val rect: Rect)

class OcrResult(val error: Int, val errorMsg: String?, val contents: List<OcrContent>)

object OcrResultDispatcher {
    @JvmStatic
    fun dispatch(result: OcrResult, callback: OcrCallback) = callback.onOcrResult(result)
}
