/*
 * Each call of this lambda creates a new, empty map from weakly held string keys to bitmaps.
 */
package com.ixravo.processingdoc.ui.activity

import android.graphics.Bitmap
import java.util.WeakHashMap

 val FilterCacheBitmapFactory = {
    WeakHashMap<String, Bitmap>()
}
