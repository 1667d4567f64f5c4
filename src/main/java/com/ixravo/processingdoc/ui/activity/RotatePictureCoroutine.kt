/*
 * Rotates the current page's image a quarter turn clockwise, writes it back over its own file as a
 * JPEG at quality 100, and has the adapter redraw that page. The loading dialog is shown and
 * dismissed on the main thread around this work.
 */
package com.ixravo.processingdoc.ui.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.viewpager2.widget.ViewPager2
import com.ixravo.processingdoc.R
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 旋转图片90度
 */
internal suspend fun PictureToDocActivity.rotatePictureCoroutine() {
    withContext(Dispatchers.Main) {
        loadingDialog.show()
    }
    val index = findViewById<ViewPager2>(R.id.pictureViewPager).currentItem
    // The angle per page adds up and is never wrapped, so four turns store 360f.
    rotations[index] = (rotations[index] ?: 0f) + 90f
    val bitmap = BitmapFactory.decodeFile(listPathCopy[index])
    val width = bitmap.width
    val height = bitmap.height
    val matrix = Matrix()
    matrix.postRotate(90f)
    //对原图进行旋转90度后创建新的位图
    val rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false)
    FileOutputStream(File(listPathCopy[findViewById<ViewPager2>(R.id.pictureViewPager).currentItem])).use { output ->
        rotateBitmap.compress(
            Bitmap.CompressFormat.JPEG,
            100,
            output
        )
    }
    // Both bitmaps are recycled only after the JPEG has been written.
    rotateBitmap.recycle()
    bitmap.recycle()
    withContext(Dispatchers.Main) {
        loadingDialog.dismiss()
        // The adapter has to redraw this page because its file was changed on disk.
        pictureAdapter.notifyImage(findViewById<ViewPager2>(R.id.pictureViewPager).currentItem)
    }
}
