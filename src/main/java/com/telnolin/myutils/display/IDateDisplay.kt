/*
 * A date held as epoch milliseconds that can be set from text with a pattern and rendered as
 * display text.
 */
package com.telnolin.myutils.display

import java.text.ParseException

interface IDateDisplay {
    var time:Long
    @Throws(ParseException::class)
    fun textDateInit(textDate:String,pattern:String):IDateDisplay
    fun toText():String
}
