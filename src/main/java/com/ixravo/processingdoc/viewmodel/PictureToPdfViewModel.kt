package com.ixravo.processingdoc.viewmodel

import android.graphics.Bitmap
import android.graphics.ColorMatrix
import androidx.lifecycle.MutableLiveData
import com.norritra.aip.AipImageProcessHelper
import com.telnolin.myutils.utils.getNotExistFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PictureToPdfViewModel : BasePictureViewModel() {

    /**
     * 滤镜：原件、标清（增强对比）、高清（锐化）、黑白（二值化）、反色
     */
    enum class FilterType {
        yuanjian, biaoqing, gaoqing, heibai, fanse;

        fun toTargetBitmap(bitmap: Bitmap): Bitmap = when (this) {
            yuanjian -> bitmap.copy(Bitmap.Config.ARGB_8888, true)
            biaoqing -> applyColorMatrix(bitmap, ColorMatrix().apply {
                setSaturation(1.2f)
                // Contrast 1.3 around mid grey, slightly brightened.
                postConcat(ColorMatrix(floatArrayOf(
                    1.3f, 0f, 0f, 0f, -28f,
                    0f, 1.3f, 0f, 0f, -28f,
                    0f, 0f, 1.3f, 0f, -28f,
                    0f, 0f, 0f, 1f, 0f
                )))
            })
            gaoqing -> sharpen(bitmap)
            heibai -> blackWhite(bitmap)
            fanse -> applyColorMatrix(bitmap, ColorMatrix(floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f
            )))
        }
    }

    var currentFilterType: FilterType? = null

    /**
     * true 展示滤镜菜单，false 展示主菜单
     */
    val filterSwitch: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * 图片修复，返回修复后图片的路径（和原图同目录），失败的为null
     */
    suspend fun picInpaintingByMask(paths: List<String>): List<String?> = withContext(Dispatchers.IO) {
        paths.map { path ->
            AipImageProcessHelper.inpaintingByMask(path)?.let { bitmap ->
                val src = File(path)
                getNotExistFile(File(src.parentFile, "repair_${src.name}")).also { file ->
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                }.absolutePath
            }
        }
    }
}

private fun pixels(bitmap: Bitmap) =
    IntArray(bitmap.width * bitmap.height).also {
        bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

private fun toBitmap(p: IntArray, like: Bitmap) =
    Bitmap.createBitmap(p, like.width, like.height, Bitmap.Config.ARGB_8888)

private fun argb(a: Int, r: Float, g: Float, b: Float) =
    (a shl 24) or (r.toInt().coerceIn(0, 255) shl 16) or (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)

private fun applyColorMatrix(bitmap: Bitmap, matrix: ColorMatrix): Bitmap {
    val m = matrix.array
    val p = pixels(bitmap)
    for (i in p.indices) {
        val c = p[i]
        val a = c ushr 24
        val r = (c shr 16 and 255).toFloat()
        val g = (c shr 8 and 255).toFloat()
        val b = (c and 255).toFloat()
        p[i] = argb(
            a,
            m[0] * r + m[1] * g + m[2] * b + m[3] * a + m[4],
            m[5] * r + m[6] * g + m[7] * b + m[8] * a + m[9],
            m[10] * r + m[11] * g + m[12] * b + m[13] * a + m[14]
        )
    }
    return toBitmap(p, bitmap)
}

/** 3x3 sharpening kernel (centre 5, the four neighbours -1); the border row and column stay as they are. */
private fun sharpen(bitmap: Bitmap): Bitmap {
    val w = bitmap.width
    val h = bitmap.height
    val p = pixels(bitmap)
    val out = p.copyOf()
    for (y in 1 until h - 1) for (x in 1 until w - 1) {
        val i = y * w + x
        fun ch(s: Int) = (5 * (p[i] shr s and 255) - (p[i - 1] shr s and 255) - (p[i + 1] shr s and 255) -
                (p[i - w] shr s and 255) - (p[i + w] shr s and 255)).toFloat()
        out[i] = argb(p[i] ushr 24, ch(16), ch(8), ch(0))
    }
    return toBitmap(out, bitmap)
}

/** Luminance threshold a little under the picture's mean, so a light page stays white and text turns black. */
private fun blackWhite(bitmap: Bitmap): Bitmap {
    val p = pixels(bitmap)
    val luma = IntArray(p.size) { ((p[it] shr 16 and 255) * 299 + (p[it] shr 8 and 255) * 587 + (p[it] and 255) * 114) / 1000 }
    val threshold = (luma.average() * 0.85).toInt()
    for (i in p.indices) {
        val v = if (luma[i] > threshold) 255f else 0f
        p[i] = argb(p[i] ushr 24, v, v, v)
    }
    return toBitmap(p, bitmap)
}
