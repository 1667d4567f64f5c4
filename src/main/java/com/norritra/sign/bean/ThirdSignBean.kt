package com.norritra.sign.bean

/** What a QQ or WeChat sign-in hands to SignViewModel.thirdSign. */
interface ThirdSignBean {
    val avatar: String?
    val nick: String?
    val openId: String
}
