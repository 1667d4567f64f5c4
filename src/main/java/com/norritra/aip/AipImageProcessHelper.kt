/*
 * Sends an image file path to Baidu's cloud image services (portrait segmentation, colourizing,
 * definition enhancement and inpainting) and turns the base64 image in the JSON reply into a
 * Bitmap. Two lazily built clients share one set of credentials: bodySeg uses the body analysis
 * client and the other three use the image process client. Each method gets the SDK's reply as a
 * return value, reads its image field and passes that to base64ToPicture. If the field is missing,
 * the whole reply is logged and null is returned.
 */
package com.norritra.aip

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.baidu.aip.bodyanalysis.AipBodyAnalysis
import com.baidu.aip.imageprocess.AipImageProcess
import com.telnolin.myutils.show.iLog
import org.json.JSONObject

object AipImageProcessHelper {
    //设置APPID/AK/SK
    private const val APP_ID = "YOUR_APP_ID"
    private const val API_KEY = "YOUR_API_KEY"
    const val SECRET_KEY = "YOUR_SECRET_KEY"

    /**
     * Built on first use, so no client exists until one of the image methods needs it.
     */
    private val client by lazy {
        AipImageProcess(APP_ID, API_KEY, SECRET_KEY)
    }

    /**
     * Kept apart from client because portrait segmentation belongs to the body analysis service.
     */
    private val aiBodyClient by lazy {
        AipBodyAnalysis(APP_ID, API_KEY, SECRET_KEY)
    }

    //人像抠图
    fun bodySeg(imagePath: String): Bitmap? {
        // 传入可选参数调用接口
        val options = hashMapOf(
            "type" to "foreground"
        )
        // 人像分割
        val res = aiBodyClient.bodySeg(imagePath, options)
        // The key matches the "foreground" type asked for above; any reply without it is treated
        // as a failure.
        if (res.has("foreground")) {
            return base64ToPicture(res.getString("foreground"))
        } else {
            iLog(res.toString())
            return null
        }
    }

    ///图像上色
    fun colourize(imagePath: String): Bitmap? {
        // 传入可选参数调用接口
        val options = hashMapOf<String, String>()

        // 图像上色
        val res = client.colourize(imagePath, options)

        if (res.has("image")) {
            return base64ToPicture(res.getString("image"))
        } else {
            iLog(res.toString())
            return null
        }
    }

    //图像清晰度增强
    fun imageDefinitionEnhance(imagePath: String): Bitmap? {
        // 传入可选参数调用接口
        val options = hashMapOf<String, String>()

        // 图像清晰度增强
        val res = client.imageDefinitionEnhance(imagePath, options)

        if (res.has("image")) {
            return base64ToPicture(res.getString("image"))
        } else {
            iLog(res.toString())
            return null
        }
    }

    //图像修复
    fun inpaintingByMask(imagePath: String): Bitmap? {
        // 传入可选参数调用接口
        val options = hashMapOf<String, String>()

        // 待修复的矩形区域
        val rect = JSONObject().apply {
            // One rectangle, 92 wide and 36 high, anchored at left 0 and top 0, so only the
            // image's top-left corner is repaired.
            put("width", 92)
            put("top", 0)
            put("height", 36)
            put("left", 0)
        }

        // 图像修复
        val res =
            client.inpaintingByMask(imagePath, arrayListOf(rect), options)

        if (res.has("image")) {
            return base64ToPicture(res.getString("image"))
        } else {
            iLog(res.toString())
            return null
        }
    }

    private fun base64ToPicture(imgBase64: String): Bitmap? {
        // Base64.DEFAULT accepts line breaks in the input; malformed input throws and is caught
        // here, so bad data yields null.
        val bytes = try {
            Base64.decode(imgBase64, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        bytes?.let {
            // decodeByteArray also returns null when the bytes are not a supported image format.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        return null
    }
}
