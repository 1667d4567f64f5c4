/*
 * Mutable holder pairing recognized text with its word-result count, defaulting to zero.
 */
package com.norritra.baiduocr.bean

class OCRTextResult {
    var words_result_num = 0
    var text = ""
}
