/*
 * Lists the four output formats the export dialog offers.
 */
package com.ixravo.processingdoc.dialog

enum class OutFormat {
    txt,
    word,
    pdf,
    pic
}
