/*
 * A list variant of the envelope. It reads code and msg, then maps each element of the data array
 * with the shared Gson into a new ArrayList.
 */
package com.telnolin.myutils.bean

import com.google.gson.Gson
import com.telnolin.myutils.utils.MyUtils
import org.json.JSONObject
import java.lang.reflect.Type

class NetWorkListDataBean<T : Any> {
    var code: Int = 0
    var msg: String? = null
    var data: List<T>? = null

    companion object {
        private val gson: Gson = MyUtils.gson

        /**
         * clz is Class<*> and is not tied to T, so the compiler cannot check that the element
         * class matches T.
         */
        fun <T : Any> toNetWorkBean(string: String, clz: Class<*>): NetWorkListDataBean<T> {
            val json = JSONObject(string)
            return NetWorkListDataBean<T>().apply {
                code = json.getInt("code")
                msg = json.getString("msg")

                // getJSONArray throws when data is missing or is not an array.
                val data = json.getJSONArray("data")
                val list = ArrayList<T>()
                // An empty array yields an empty list, not null, and getJSONObject throws when an
                // element is a primitive such as a string.
                for (i in 0 until data.length()) {
                    list.add(gson.fromJson(data.getJSONObject(i).toString(), clz as Type))
                }
                this.data = list
            }
        }
    }
}
