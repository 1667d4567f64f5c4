/*
 * Nested data classes model a recognition result: word results carry text, per-character entries
 * and a Location; all properties are nullable with defaults.
 */
package com.norritra.baiduocr.bean

data class SmallTextRecognizeGeneral(
    var words_result: List<WordsResult>? = listOf(),
    var words_result_num: Int? = 0,
    var direction: Int? = 0,
    var log_id: Long? = 0
) {
    data class WordsResult(
        var chars: List<Char>? = listOf(),
        var words: String? = "",
        var location: Location? = Location()
    )

    /**
     * Within this class, Char refers to this type, shadowing kotlin.Char.
     */
    data class Char(
        var char: String? = "",
        var location: Location? = Location()
    )

    /**
     * Coordinates default to null rather than zero.
     */
    data class Location(
        var top: Int? = null,
        var left: Int? = null,
        var width: Int? = null,
        var height: Int? = null
    )
}
