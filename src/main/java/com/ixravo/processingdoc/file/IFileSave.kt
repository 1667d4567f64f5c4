/*
 * Gives every implementer one shared yyyyMMdd_HHmmss formatter, held in the companion object and
 * exposed through a default getter.
 */
package com.ixravo.processingdoc.file

import java.text.SimpleDateFormat
import java.util.Locale

interface IFileSave {
    companion object {
        private val simpleFormat: SimpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA)
    }

    val simpleFormat: SimpleDateFormat
        get() = Companion.simpleFormat
}
