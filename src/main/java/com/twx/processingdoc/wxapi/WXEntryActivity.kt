/*
 * Receives WeChat's sign-in answer and passes it, wrapped in a ResponseBean, to the callback kept
 * in the companion. That callback stays set after use, until setSigCall replaces or clears it.
 */
package com.twx.processingdoc.wxapi

import android.app.Activity
import android.os.Bundle
import com.norritra.sign.wechat.WeChatUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.telnolin.myutils.bean.ResponseBean

/** WeChat opens this with the answer of a sign-in request and it hands that to the waiting call. */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the WeChat API cannot handle the intent, no answer will come, so the screen closes
        // at once.
        if (!WeChatUtils.createWxApi().handleIntent(intent, this)) finish()
    }

    override fun onReq(req: BaseReq?) = finish()

    override fun onResp(resp: BaseResp?) {
        // Answers of other types only close the screen. When errStr is null, the failure text
        // falls back to one carrying errCode.
        if (resp is SendAuth.Resp) {
            sigCall?.invoke(
                if (resp.errCode == BaseResp.ErrCode.ERR_OK) ResponseBean.okData(resp)
                else ResponseBean.error(resp.errStr ?: "微信登录失败(${resp.errCode})")
            )
        }
        finish()
    }

    companion object {
        private var sigCall: ((ResponseBean<SendAuth.Resp>) -> Unit)? = null

        fun setSigCall(call: ((ResponseBean<SendAuth.Resp>) -> Unit)?) {
            sigCall = call
        }
    }
}
