// Stand-in for the Alipay SDK's PayTask (not served): no Alipay here, so every payment answers
// unpaid with "6001" (never "9000").
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "memo" to "此环境不支持支付宝支付")
}
