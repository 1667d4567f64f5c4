/*
 * Holds a user's profile as Gson builds it, and works out VIP status from the expiry text.
 * vipExpire parses user_vipExpire on first read and caches the result, and isVip and
 * isPermanentVip compare that instant with the current time.
 */
package com.norritra.sign.bean

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class UserInfo(val user_id: Int) {
    /**用户手机号*/
    var user_mobile = ""

    /**
     * 第三方登录信息
     */
    var user_openid = ""

    /**用户头像*/
    var user_avatar = ""

    /**用户昵称*/
    var user_nick = ""
        get() {
            // The display name falls back to the mobile number. For example, nick "" with mobile
            // "123" gives "123", and nick "Ann" with mobile "123" gives "Ann(123)".
            return when {
                field.isEmpty() -> user_mobile
                user_mobile.isEmpty() -> field
                else -> "$field($user_mobile)"
            }
        }

    /**会员等级*/
    var user_vipLevel = "0"

    /**会员到期时间*/
    var user_vipExpire = ""
    var vipExpire = 0L
        get() {
            // Zero means not yet parsed. Expiry text that fails to parse also yields 0, so it is
            // parsed again on every read.
            if (field == 0L) {
                field = vipDate
            }
            return field
        }
        private set

    private val vipDate: Long
        get() {
            return try {
                // Parses in the device's default time zone. Empty or badly formed text ends in 0
                // through the null fallback or the catch, which means not VIP.
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    .parse(user_vipExpire)?.time ?: 0
            } catch (e: Exception) {
                0
            }
        }

    /**
     * 当前用户是永久会员吗？
     * 创建该对像所加载的vip时间大于当前时间一年就是永久会员吧~
     */
    val isPermanentVip: Boolean
        get() {
            val instance = Calendar.getInstance()
            instance[Calendar.YEAR] = instance[Calendar.YEAR] + 1//加一年
            // Any expiry more than one year past now counts as permanent; for example, an expiry
            // two years ahead returns true.
            return vipExpire > instance.timeInMillis
        }
    val isVip: Boolean
        get() {
            return vipExpire > System.currentTimeMillis()
        }
}
