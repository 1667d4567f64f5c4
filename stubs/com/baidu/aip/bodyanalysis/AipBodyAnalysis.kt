// Stand-in for the Baidu AIP java-sdk AipBodyAnalysis (service not served): bodySeg needs a model, so its
// "foreground" is a plain stand-in: the picture with a centred ellipse kept and the rest transparent.
package com.baidu.aip.bodyanalysis

import android.graphics.Bitmap
import android.graphics.Color
import com.baidu.aip.imageprocess.aipAnswer
import org.json.JSONObject

class AipBodyAnalysis(appId: String, apiKey: String, secretKey: String) {

    /**
     * person_num is always 1; the service counts people found.
     */
    fun bodySeg(image: String, options: HashMap<String, String>): JSONObject =
        aipAnswer(image, "foreground") { src ->
            val w = src.width
            val h = src.height
            val p = IntArray(w * h).also { src.getPixels(it, 0, w, 0, 0, w, h) }
            val rx = w * 0.4f
            val ry = h * 0.45f
            for (y in 0 until h) for (x in 0 until w) {
                val dx = (x - w / 2f) / rx
                val dy = (y - h / 2f) / ry
                if (dx * dx + dy * dy > 1f) p[y * w + x] = Color.TRANSPARENT
            }
            Bitmap.createBitmap(p, w, h, Bitmap.Config.ARGB_8888)
        }.apply { if (has("foreground")) put("person_num", 1) }
}
