/*
 * Keeps one epoch-millisecond value and renders it as relative text. The largest nonzero unit is
 * used: days, then hours, then minutes, else "刚刚". A value of 0 means unknown and shows "未知".
 * textDateInit fills the value by parsing text with a pattern and returns the same instance, so it
 * can be chained.
 */
package com.telnolin.myutils.display

import com.telnolin.myutils.utils.parseTextDate
import com.telnolin.myutils.utils.timeToDayAgo
import com.telnolin.myutils.utils.timeToHourRemainder
import com.telnolin.myutils.utils.timeToMinutesRemainder
import java.text.ParseException

class LoveDateDisplayImpl: IDateDisplay {

    private var dateTime=0L

    /**
     * For example, 0 days and 3 hours gives "3小时前", and the minutes are not consulted.
     */
    override fun toText(): String = if(dateTime==0L) "未知" else {
        val day= dateTime.timeToDayAgo()
        if(day>0) "${day}天前"
        else {
            val hour=dateTime.timeToHourRemainder()
            if(hour>0) "${hour}小时前"
            else {
                val min = dateTime.timeToMinutesRemainder()
                if(min>0) "${min}分钟前" else "刚刚"
            }
        }
    }

    /**
     * Setting 0 here makes toText report unknown.
     */
    override var time: Long
        get() = dateTime
        set(value) {dateTime=value}

    @Throws(ParseException::class)
    override fun textDateInit(textDate: String, pattern: String): IDateDisplay =
        apply {
            // If parseTextDate yields null, the time becomes 0, so toText shows "未知".
            dateTime= textDate.parseTextDate(pattern)?.time?:0
        }

}
