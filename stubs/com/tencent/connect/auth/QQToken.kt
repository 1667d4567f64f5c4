// Stand-in for the Tencent QQ open SDK's QQToken (not served): holds the login fields.
package com.tencent.connect.auth

class QQToken(val appId: String) {
    var accessToken: String? = null
    var expiresIn: String? = null
    var openId: String? = null
}
