package com.norritra.sign.wechat

/** Answer of WeChat's /sns/oauth2/access_token. */
class WechatTokenBean(val access_token: String, val openid: String)
