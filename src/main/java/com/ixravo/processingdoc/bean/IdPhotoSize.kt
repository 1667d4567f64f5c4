/*
 * Lists ID photo sizes with a title, a physical size text and a pixel width and height; several
 * entries share the same dimensions.
 */
package com.ixravo.processingdoc.bean

enum class IdPhotoSize(val title: String, val sizeOfPhysics: String, val wPx: Int, val hPx: Int) {
    inch1("一寸", "25 x 35 mm", 295, 413),
    inchBig1("大一寸", "33 x 48 mm", 390, 567),
    inch2("二寸", "35 x 49 mm", 413, 579),
    inch3("三寸", "55mm×84mm", 649, 991),
    inchJsj("计算机等级考试", "33 x 48 mm", 390, 567),
    inchJl("简历照片", "25 x 35 mm", 295, 413),
}
