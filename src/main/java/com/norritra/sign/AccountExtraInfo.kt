package com.norritra.sign

import com.telnolin.myutils.utils.SPUtil

/** Counters kept per account (signed out counts as account 0). */
object AccountExtraInfo {
    private fun key(key: String) = "${key}_${AccountManager.userId ?: 0}"

    fun getInt(key: String): Int = SPUtil.getInstance().getInt(key(key), 0)

    fun selfAddInt(key: String) = SPUtil.getInstance().putInt(key(key), getInt(key) + 1)
}
