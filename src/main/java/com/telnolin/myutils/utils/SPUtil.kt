/*
 * Wraps one private SharedPreferences file behind a single shared instance. Each write is queued
 * with apply, so the call returns before the value reaches disk.
 */
package com.telnolin.myutils.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value store of the app, on SharedPreferences.
 */
class SPUtil private constructor() {
    /**
     * The file is looked up again on every access, so MyUtils.init must have run before the first
     * call.
     */
    private val sp: SharedPreferences
        get() = MyUtils.application.getSharedPreferences("my_utils", Context.MODE_PRIVATE)

    fun getString(key: String): String? = sp.getString(key, null)

    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()

    fun getInt(key: String, def: Int): Int = sp.getInt(key, def)

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()

    fun exists(key: String): Boolean = sp.contains(key)

    fun remove(key: String) = sp.edit().remove(key).apply()

    companion object {
        private val instance = SPUtil()

        fun getInstance() = instance
    }
}
