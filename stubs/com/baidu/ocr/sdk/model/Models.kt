// Stand-in for the Baidu OCR SDK's model classes (not served): parameters and results used by OCRManager.
package com.baidu.ocr.sdk.model

import java.io.File

class AccessToken

class GeneralBasicParams {
    var imageFile: File? = null
}

class BankCardParams {
    var imageFile: File? = null
}

class WordSimple(val words: String)

class GeneralResult(val wordList: List<WordSimple>) {
    val wordsResultNumber: Int
        get() = wordList.size
}

/**
 * Number only: no bank name or type.
 */
class BankCardResult(val bankCardNumber: String)
