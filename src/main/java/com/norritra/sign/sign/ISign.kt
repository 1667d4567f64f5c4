package com.norritra.sign.sign

import androidx.activity.ComponentActivity
import com.norritra.sign.bean.UserInfo
import com.telnolin.myutils.bean.ResponseBean

interface ISign {
    suspend fun sign(activity: ComponentActivity): ResponseBean<UserInfo>
}
