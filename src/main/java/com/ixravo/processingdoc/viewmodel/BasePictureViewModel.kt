/*
 * Keeps one decoded bitmap per file path, so repeated requests for the same picture reuse an
 * earlier decode.
 */
package com.ixravo.processingdoc.viewmodel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.ViewModel
import java.util.WeakHashMap

open class BasePictureViewModel : ViewModel() {
    private val oriBmp by lazy {
        WeakHashMap<String, Bitmap>()
    }

    fun getOriBitmap(oriPathList: Array<String>?, path: String): Bitmap? {
        return getOriBitmap(path)
    }

    /**
     * A cached entry is returned directly. Otherwise the file is decoded and stored. A null decode
     * result is stored too, so the next call decodes again.
     */
    fun getOriBitmap(path: String): Bitmap? {
        return oriBmp[path] ?: BitmapFactory.decodeFile(path).also {
            oriBmp[path] = it
        }
    }
}
