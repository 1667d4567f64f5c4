package com.norritra.sign.wechat

import com.norritra.sign.bean.ThirdSignBean

/** Answer of WeChat's /sns/userinfo, field names as WeChat gives them. */
class WechatInfo(val openid: String?, val nickname: String?, val headimgurl: String?) : ThirdSignBean {
    override val avatar get() = headimgurl
    override val nick get() = nickname
    override val openId get() = openid.orEmpty()
}
