/*
 * Carries the outcome of a compress or extract call, with a completion flag, a success flag, a
 * user-facing message and an error code, all settable only inside the module.
 */
package com.ixravo.processingdoc.zip

class ResultBean {
    companion object {
        const val SUCCESS = 0
        const val PASSWORD_ERROR = 10
        const val UNKNOWN_ERROR = 90
    }

    var isComplete: Boolean = false

        internal set

    var isSuccess: Boolean = false

        internal set

    var msg: String = ""

        internal set

    var errorCode = -1

        internal set

    fun isPasswordError(): Boolean = errorCode == PASSWORD_ERROR

}
