/*
 * An envelope for a response holding code, msg and one data object. toNetWorkBean reads code and
 * msg with org.json, then hands the data object to the shared Gson to map onto the given class.
 */
package com.telnolin.myutils.bean

import com.google.gson.Gson
import com.telnolin.myutils.utils.MyUtils
import org.json.JSONObject
import java.lang.reflect.Type

class NetWorkDataBean<T : Any> {
    var code: Int = 0
    var msg: String? = null
    var data: T? = null

    companion object {
        private val gson: Gson = MyUtils.gson

        fun <T : Any> toNetWorkBean(string: String, clz: Class<T>): NetWorkDataBean<T> {
            // Throws JSONException for malformed text, for a missing code, msg or data key, or
            // when data is not an object.
            val json = JSONObject(string)
            return NetWorkDataBean<T>().apply {
                code = json.getInt("code")
                msg = json.getString("msg")

                val data = json.getJSONObject("data")
                // The object is serialized back to a string so that Gson can parse it, and the
                // Type cast picks the fromJson(String, Type) overload.
                this.data = gson.fromJson(data.toString(), clz as Type)
            }
        }
    }
}
