// Stand-in for the Baidu OCR SDK's OCRError (not served).
package com.baidu.ocr.sdk.exception

class OCRError(val errorCode: Int, message: String?) : Exception(message)
