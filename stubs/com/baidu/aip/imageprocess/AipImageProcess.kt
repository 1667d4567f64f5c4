// Stand-in for the Baidu AIP java-sdk AipImageProcess (its service aip.baidubce.com is not served and the
// SDK's https addresses are constants, not a setting): called members only, answering in the SDK's JSON
// shape. imageDefinitionEnhance sharpens and inpaintingByMask fills the rectangles from the pixels around
// them; colourize needs a model, so it returns the picture unchanged.
package com.baidu.aip.imageprocess

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import org.json.JSONObject

/**
 * The keys and every options map below are ignored; the SDK uses the keys for its access token and
 * sends the options.
 */
class AipImageProcess(appId: String, apiKey: String, secretKey: String) {

    fun colourize(image: String, options: HashMap<String, String>): JSONObject =
        aipAnswer(image, "image") { it }

    fun imageDefinitionEnhance(image: String, options: HashMap<String, String>): JSONObject =
        aipAnswer(image, "image") { sharpen(it) }

    fun inpaintingByMask(
        image: String,
        rectangle: List<JSONObject>,
        options: HashMap<String, String>
    ): JSONObject = aipAnswer(image, "image") { fill(it, rectangle) }

    private fun sharpen(src: Bitmap): Bitmap {
        val w = src.width
        val h = src.height
        val p = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
        val out = p.copyOf()
        for (y in 1 until h - 1) for (x in 1 until w - 1) {
            val i = y * w + x
            fun ch(s: Int) = (5 * (p[i] shr s and 255) - (p[i - 1] shr s and 255) - (p[i + 1] shr s and 255) -
                    (p[i - w] shr s and 255) - (p[i + w] shr s and 255)).coerceIn(0, 255)
            out[i] = Color.rgb(ch(16), ch(8), ch(0))
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Each masked pixel becomes the mean of the four pixels just outside the rectangle, weighted by 1/distance. */
    private fun fill(src: Bitmap, rectangle: List<JSONObject>): Bitmap {
        val w = src.width
        val h = src.height
        val p = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
        rectangle.forEach { r ->
            val x0 = r.getInt("left").coerceIn(0, w)
            val y0 = r.getInt("top").coerceIn(0, h)
            val x1 = (x0 + r.getInt("width")).coerceIn(x0, w)
            val y1 = (y0 + r.getInt("height")).coerceIn(y0, h)
            for (y in y0 until y1) for (x in x0 until x1) {
                val sum = FloatArray(4)
                fun add(c: Int, d: Int) {
                    sum[0] += (c shr 16 and 255) / d.toFloat()
                    sum[1] += (c shr 8 and 255) / d.toFloat()
                    sum[2] += (c and 255) / d.toFloat()
                    sum[3] += 1f / d
                }
                if (x0 > 0) add(p[y * w + x0 - 1], x - x0 + 1)
                if (x1 < w) add(p[y * w + x1], x1 - x)
                if (y0 > 0) add(p[(y0 - 1) * w + x], y - y0 + 1)
                if (y1 < h) add(p[y1 * w + x], y1 - y)
                if (sum[3] > 0) {
                    p[y * w + x] = Color.rgb(
                        (sum[0] / sum[3]).toInt(), (sum[1] / sum[3]).toInt(), (sum[2] / sum[3]).toInt()
                    )
                }
            }
        }
        return Bitmap.createBitmap(p, w, h, Bitmap.Config.ARGB_8888)
    }
}

/** Reads the picture, runs [work] on it and answers like the service: base64 JPEG, or PNG for "foreground". */
internal fun aipAnswer(path: String, key: String, work: (Bitmap) -> Bitmap): JSONObject {
    if (!File(path).canRead()) {
        return JSONObject().put("error_code", "SDK102").put("error_msg", "read image file error")
    }
    val bitmap = BitmapFactory.decodeFile(path)
        ?: return JSONObject().put("error_code", 216201).put("error_msg", "image format error")
    val out = ByteArrayOutputStream()
    work(bitmap).compress(
        if (key == "foreground") Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 95, out
    )
    return JSONObject().put("log_id", System.currentTimeMillis())
        .put(key, Base64.getEncoder().encodeToString(out.toByteArray()))
}
