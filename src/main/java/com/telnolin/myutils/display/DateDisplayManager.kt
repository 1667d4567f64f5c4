/*
 * A love display comes back already parsed from text, while a message display is a new instance
 * with no time set.
 */
package com.telnolin.myutils.display

import java.text.ParseException

object DateDisplayManager {

    @Throws(ParseException::class)
    fun getLoveDateImpl(textDate:String,pattern:String):IDateDisplay{
        return LoveDateDisplayImpl().textDateInit(textDate, pattern)
    }

    fun getMessageDateImpl(): IDateDisplay = MessageDateDisplayImpl()

}
