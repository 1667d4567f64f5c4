/*
 * Turns WeChat's payment answer into one message for a stored callback: null on success, a fixed
 * text on cancel, otherwise errStr or a fallback carrying errCode. The screen closes after every
 * request or answer.
 */
package com.twx.processingdoc.wxapi

import android.app.Activity
import android.os.Bundle
import com.norritra.sign.wechat.WeChatUtils
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/** WeChat opens this with the result of a payment: null to the waiting call means paid. */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the WeChat API cannot handle the intent, no answer will come, so the screen closes
        // at once.
        if (!WeChatUtils.createWxApi().handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) = finish()

    override fun onResp(resp: BaseResp?) {
        // Answers of any other type close the screen and leave payCall in place.
        if (resp?.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            val call = payCall
            // One answer per payment: the waiting call resumes only once.
            payCall = null
            call?.invoke(
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_OK -> null
                    BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消支付"
                    else -> resp.errStr ?: "支付失败(${resp.errCode})"
                }
            )
        }
        finish()
    }

    companion object {
        /**
         * Set before a payment starts and cleared by the first payment answer, so each payment
         * needs its own setPayCall.
         */
        private var payCall: ((String?) -> Unit)? = null

        fun setPayCall(call: (String?) -> Unit) {
            payCall = call
        }
    }
}
