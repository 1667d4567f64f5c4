package com.norritra.sign.bean

class QQSignBean(
    override val openId: String,
    override val nick: String?,
    override val avatar: String?
) : ThirdSignBean
