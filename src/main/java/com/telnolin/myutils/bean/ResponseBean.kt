/*
 * A UI result wrapper whose private constructor allows creation only through the companion. OK and
 * loading are shared Unit-typed instances, while the generic factories build typed ones. error
 * keeps the default code -1, so it is neither success nor loading.
 */
package com.telnolin.myutils.bean

// code: 0 = success, 1 = loading, anything else = error
class ResponseBean<T> private constructor(
    val msg: String? = null, val code: Int = -1
) {
    val isSuccess: Boolean
        get() = this.code == 0

    fun isLoading(): Boolean {
        return this.code == 1
    }

    /**
     * True for both success and error, so it cannot tell the two apart.
     */
    val isAccomplish: Boolean
        get() = !isLoading()

    /**
     * Only okData assigns this, and it stays null for loading and error.
     */
    var data: T? = null

    companion object {
        val OK: ResponseBean<Unit> = ResponseBean(null, 0)
        val loading: ResponseBean<Unit> = ResponseBean(null, 1)

        fun <T> loading(): ResponseBean<T> {
            return ResponseBean(null, 1)
        }

        fun <T> error(msg: String?): ResponseBean<T> {
            return ResponseBean(msg = msg)
        }

        fun <T> okData(data: T): ResponseBean<T> {
            return ResponseBean<T>(null, 0).apply {
                this.data = data
            }
        }
    }

    override fun toString(): String {
        // Prints data on success and msg otherwise, so error("timeout") gives
        // "isSuccess:false,timeout".
        return "isSuccess:${isSuccess},${if (isSuccess) data else msg}"
    }
}
