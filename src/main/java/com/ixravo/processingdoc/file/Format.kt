/*
 * Lists the supported document kinds, each with a display title and the file suffixes matched for
 * it.
 */
package com.ixravo.processingdoc.file

enum class Format(val title: String, val suffix: List<String>) {
    doc("文档", listOf(".doc", ".docx")),
    pdf("PDF", listOf(".pdf")),
    excel("表格", listOf(".xlsx", ".xls")),
    ppt("PPT", listOf(".ppt", ".pptx")),
    pic("图片", listOf(".jpg", ".png"))
}
