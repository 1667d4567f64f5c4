package com.telnolin.myutils.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.util.TypedValue
import android.view.View
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * This file if it does not exist yet, else the first free sibling "name(n).ext", so an
 * existing file is never overwritten.
 */
fun File.getNotExistFile(): File {
    var file = this
    var n = 1
    while (file.exists()) {
        file = File(parentFile, if (extension.isEmpty()) "$name($n)" else "$nameWithoutExtension($n).$extension")
        n++
    }
    return file
}

@JvmName("notExistFile")
fun getNotExistFile(file: File): File = file.getNotExistFile()

/** Decodes the picture at path off the main thread; null if it can't be read. */
suspend fun Context.loadBitmap(path: String?): Bitmap? = withContext(Dispatchers.IO) {
    path?.let { BitmapFactory.decodeFile(it) }
}

@JvmName("loadBitmapOf")
suspend fun loadBitmap(context: Context, path: String?): Bitmap? = context.loadBitmap(path)

fun sp2px(context: Context, sp: Float): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)

fun View.sp2px(sp: Float): Float = sp2px(context, sp)

/** Display name of a content or file uri. */
fun Uri.getFileName(): String? {
    if (scheme == "file") return lastPathSegment
    return MyUtils.application.contentResolver.query(this, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null }
}

fun String.parseTextDate(pattern: String): Date? = SimpleDateFormat(pattern, Locale.getDefault()).parse(this)

private const val MINUTE = 60_000L
private const val HOUR = 60 * MINUTE
private const val DAY = 24 * HOUR

/** Whole days from this time (epoch millis) until now. */
fun Long.timeToDayAgo(): Long = (System.currentTimeMillis() - this) / DAY

/** Whole hours left over after the days from this time until now. */
fun Long.timeToHourRemainder(): Long = (System.currentTimeMillis() - this) % DAY / HOUR

/** Whole minutes left over after the hours from this time until now. */
fun Long.timeToMinutesRemainder(): Long = (System.currentTimeMillis() - this) % HOUR / MINUTE
