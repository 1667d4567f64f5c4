/*
 * Compresses a bitmap to JPEG at quality 100 and returns the bytes as single-line Base64 with no
 * wrapping.
 */
package com.telnolin.myutils.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

fun bitmapToBase64(bitmap: Bitmap): String {
    val baos = ByteArrayOutputStream()
    baos.use {
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it)
    }
    return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
}
