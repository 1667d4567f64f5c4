/*
 * Lists the language codes that detection can match, each with a Chinese display name.
 */
package com.norritra.baiduocr.translateapi

enum class LanguageRecognition (val language: String, val countryName: String) {
    zh ("zh", "中文"), en ("en", "英语"),
    jp ("jp", "日语"), kor("kor", "韩语"),
    th ("th", "泰语"), vie("vie", "越南语"),
    ru ("ru", "俄语")
}
