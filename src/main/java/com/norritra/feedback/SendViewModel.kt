/*
 * Builds a feedback form, posts it through NetworkUtil, and turns the JSON reply into a success or
 * failure callback.
 */
package com.norritra.feedback

import androidx.lifecycle.ViewModel
import com.norritra.sign.AccountManager
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.utils.MyUtils
import com.telnolin.myutils.utils.NetworkUtil
import org.json.JSONObject

class SendViewModel : ViewModel() {

    fun send(
        content: String,
        phone: String,
        imageUrl: List<String>,
        successAction: () -> Unit,
        failAction: (String) -> Unit
    ) {
        // With no userId from AccountManager the form carries user_id 0.
        val userId = AccountManager.userId ?: 0
        val paramsMap: MutableMap<String, String?> = LinkedHashMap()
        paramsMap["user_id"] = "$userId"
        paramsMap["content"] = content
        paramsMap["phone"] = phone
        // The image list goes as one JSON array string, e.g. ["a.png"].
        paramsMap["img"] = MyUtils.gson.toJson(imageUrl)
        // Sends the app's display label from the package manager.
        paramsMap["package_chn"] = BaseConstant.application.packageManager
            .getApplicationInfo(
                BaseConstant.application.packageName,
                0
            )
            .loadLabel(BaseConstant.application.packageManager).toString()
        paramsMap["user_package"] = BaseConstant.application.packageName
        paramsMap["user_system"] = "1"
        NetworkUtil.sendPost(
            "https://feedback-host.example/prompt/index/addvice",
            paramsMap,
            {
                try {
                    val jsonObject = JSONObject(it)
                    // Only a code of "200" counts as success; any other code hands the server's
                    // msg to failAction.
                    if (jsonObject.getString("code") == "200") {
                        successAction()
                    } else {
                        failAction(jsonObject.getString("msg"))
                    }
                } catch (e: Exception) {
                    // Unparseable JSON or a missing code or msg key ends up here.
                    failAction("服务异常")
                }
            },
            {
                // Transport failures get the same generic message as bad replies.
                failAction("服务异常")
            }
        )
    }
}
