/*
 * Loads the VIP price list and runs a purchase through either Alipay or WeChat Pay, turning each
 * callback-based network or SDK call into a suspending result. Every path ends by resuming a
 * continuation with a ResponseBean, either OK, okData or error with a message, so callers await
 * one value instead of handling callbacks. startPay builds the order and picks sendAliPay or
 * sendWexinPay, and each of these posts the order to the server and then hands the returned
 * payment data to the platform SDK. The Alipay path continues through startAliPay on a worker
 * thread, while the WeChat path waits for WXPayEntryActivity to report back through the callback
 * set on it.
 */
package com.norritra.pay.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.norritra.pay.PayBean
import com.norritra.pay.PayType
import com.norritra.pay.bean.VipItemBean
import com.norritra.sign.wechat.WeChatUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.twx.processingdoc.wxapi.WXPayEntryActivity
import com.telnolin.myutils.BaseConstant
import com.telnolin.myutils.bean.NetWorkListDataBean
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.show.eLog
import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.toast
import com.telnolin.myutils.show.wLog
import com.telnolin.myutils.utils.NetworkUtil
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import org.json.JSONObject

class PayViewModel : ViewModel() {


    /**
     * Resumes with the parsed list when code is 200, or an empty list if the parsed data is null;
     * with the server msg on any other code; with the raw body prefixed when parsing throws; and
     * with the text passed to the failure callback.
     */
    suspend fun getVipList() = suspendCoroutine<ResponseBean<List<VipItemBean>>> { continuation ->
        val hashMap: MutableMap<String, String> = mutableMapOf()
        hashMap["type_kind"] = "android"
        // BaseConstant.channel is sent unchanged here, while startPay strips its leading
        // underscore for the order number.
        hashMap["platform"] = BaseConstant.channel
        NetworkUtil.sendPostSecret("https://pay.example/manysmall/pdfApi/vipList", hashMap,
            {
                try {
                    val jSONObject = JSONObject(it);
                    if (jSONObject.getInt("code") == 200) {
                        continuation.resume(
                            ResponseBean.okData(
                                NetWorkListDataBean.toNetWorkBean<VipItemBean>(
                                    it, VipItemBean::class.java
                                ).data ?: listOf()
                            )
                        )
                    } else {
                        continuation.resume(ResponseBean.error(jSONObject.getString("msg")))

                    }
                } catch (e: Exception) {
                    continuation.resume(ResponseBean.error("格式异常," + it))
                }
            },
            {
                continuation.resume(ResponseBean.error(it))
            })
    }

    suspend fun startPay(
        context: ComponentActivity,
        id: Int,
        t: VipItemBean,
        payType: PayType
    ) = supervisorScope {
        //商户系统内部订单号
        val str =
            "VIP_" + t.id + "_" + id + "_" + BaseConstant.channel.removePrefix("_") + "_" + payType.type + "_" + (System.currentTimeMillis() / 1000).toString()
                .takeLast(4) + "_44"
        // The order number str joins the item id, id, the channel without a leading underscore,
        // payType.type, the last four digits of the Unix time in seconds and a fixed 44; for item
        // 3, id 7 and channel "_xm" at 1000005678 seconds it reads VIP_3_7_xm_<type>_5678_44.
        PayBean(
            //商户系统内部订单号
            str,
            //订单总金额
            t.now_price,
            //商品描述
            t.describe ?: "会员",
            //下单用户包名
            context.packageName,
            //应用名称
            context.applicationInfo.loadLabel(context.packageManager).toString(),
            // 用户系统类型：1-android
            user_system = 1
        ).let {
            // Whichever ResponseBean the chosen path resumes with becomes the result of startPay.
            when (payType) {
                PayType.ali -> sendAliPay(context, it)
                PayType.wx -> sendWexinPay(context, it)
            }
        }
    }

    private suspend fun sendAliPay(
        context: ComponentActivity,
        payBean: PayBean
    ) = suspendCoroutine<ResponseBean<Unit>> { continuation ->
        NetworkUtil.sendPostSecret(
            "https://pay.example/manysmall/pdfApi/AlipayPaymentApp",
            payBean.toMap(),
            { s ->
                try {
                    val jSONObject = JSONObject(s);
                    if (jSONObject.getInt("code") == 200) {
                        // On success, data.str holds the order string for the Alipay SDK.
                        // startAliPay is launched in the activity's lifecycleScope because it
                        // suspends and cannot be called directly from this plain callback.
                        JSONObject(s).getJSONObject("data").getString("str").apply {
                            context.lifecycleScope.launch {
                                continuation.resume(startAliPay(context, this@apply))
                            }
                        }
                    } else {
                        continuation.resume(ResponseBean.error(jSONObject.getString("msg")))
                    }
                } catch (e: Exception) {
                    continuation.resume(ResponseBean.error("格式异常," + s))
                }
            },
            {
                continuation.resume(ResponseBean.error(it))
            })
    }

    /**
     * Unlike the Alipay request, which sends payBean.toMap(), this one sends only the six listed
     * PayBean fields, each converted to a string.
     */
    private suspend fun sendWexinPay(
        context: ComponentActivity,
        payBean: PayBean
    ) = suspendCoroutine<ResponseBean<Unit>> { continuation ->
        NetworkUtil.sendPostSecret(
            "https://pay.example/manysmall/pdfApi/sendWexinPay",
            mapOf(
                "buy_order_number" to payBean.buy_order_number,
                "fee" to payBean.fee.toString(),
                "body" to payBean.body,
                "user_package" to payBean.user_package,
                "user_pkg_chn" to payBean.user_pkg_chn,
                "user_system" to payBean.user_system.toString(),
            ),
            { s ->
                try {
                    JSONObject(s).apply {
                        // optInt returns 0 when errorCode is absent, so a response without that
                        // key also takes this success branch.
                        if (optInt("errorCode") == 0) {
                            //成功
                            //开始支付
                            try {
                                getJSONObject("responseData").run {
                                    //支付回调地址，缺少时按异常处理
                                    getString("notify_url")
                                    val response = getJSONObject("app_response")
                                    // The appid from app_response sets up the WeChat API, is
                                    // stored in WeChatUtils.APP_ID and goes into the PayReq.
                                    // partnerid, prepayid, noncestr, timestamp, package and sign
                                    // are read with getString, so a missing one throws into the
                                    // catch below before sendReq runs.
                                    val msgApi: IWXAPI = WXAPIFactory.createWXAPI(
                                        context, response.optString("appid"), false
                                    )
                                    WeChatUtils.APP_ID = response.optString("appid")
                                    msgApi.registerApp(context.packageName)
                                    val request = PayReq()
                                    request.appId = response.optString("appid")
                                    request.partnerId = response.getString("partnerid")
                                    request.prepayId = response.getString("prepayid")
                                    request.nonceStr = response.getString("noncestr")
                                    request.timeStamp = response.getString("timestamp")
                                    request.packageValue = response.getString("package")
                                    request.sign = response.getString("sign")
                                    msgApi.sendReq(request)

                                    // The payment result arrives later through WXPayEntryActivity.
                                    // A null argument resumes with OK, and any other value is used
                                    // as the error message.
                                    WXPayEntryActivity.setPayCall {
                                        if (it == null) {
                                            continuation.resume(ResponseBean.OK)
                                        }
                                        else{
                                            continuation.resume(ResponseBean.error(it))
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                // When building the request fails, the error is logged, shown as a
                                // toast and returned. The message prefers the outer errorMsg and
                                // falls back to 服务器异常 when that is empty.
                                this@PayViewModel.eLog(e.stackTraceToString())
                                var errMsg = "服务器异常"
                                try {
                                    errMsg = optString("errorMsg").ifEmpty { errMsg }
                                } catch (e: Exception) {
                                }
                                context.toast(errMsg)
                                continuation.resume(ResponseBean.error(errMsg))
                            }
                            // Returning here skips the resume below, so that resume is reached
                            // only when errorCode is non-zero.
                            return@sendPostSecret
                        }
                    }
                    continuation.resume(ResponseBean.error(JSONObject(s).optString("errorMsg")))
                } catch (e: Exception) {
                    continuation.resume(ResponseBean.error("格式异常," + s))
                }
            },
            {
                continuation.resume(ResponseBean.error(it))
            })
    }

    private suspend fun startAliPay(
        context: ComponentActivity,
        orderInfo: String
    ) = suspendCoroutine<ResponseBean<Unit>> {
        try {
            // payV2 blocks until the Alipay flow ends, so it runs on a new thread. Its result map
            // is posted back to the main looper before the continuation resumes.
            thread {
                val result: Map<String, String> = PayTask(context).payV2(orderInfo, true)
                this.iLog(result.toString(), "支付宝返回")
                Handler(Looper.getMainLooper()).post {
                    val resultStatus = result["resultStatus"]
                    val memo = result["memo"]
                    // Only resultStatus 9000 counts as success. The other listed codes map to
                    // fixed messages, and an unlisted or missing status gives 未知.
                    if ("9000" == resultStatus) {
                        it.resume(ResponseBean.OK)
                    } else {
                        val str = when (resultStatus) {
                            "8000" -> {
                                "正在处理中"
                            }
                            "4000" -> {
                                "订单支付失败"
                            }
                            "5000" -> {
                                "重复请求"
                            }
                            "6001" -> {
                                "中途取消"
                            }
                            "6004" -> {
                                "支付结果未知"
                            }
                            else -> {
                                "未知"
                            }
                        }
                        // A non-empty memo from Alipay takes priority over the mapped message.
                        if (memo.isNullOrEmpty()) {
                            it.resume(ResponseBean.error(str))
                        } else {
                            it.resume(ResponseBean.error(memo))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // If starting the thread throws, the stack trace is logged and the call resumes with
            // 支付失败.
            this.wLog(e.stackTraceToString())
            it.resume(ResponseBean.error("支付失败"))
        }
    }
}
