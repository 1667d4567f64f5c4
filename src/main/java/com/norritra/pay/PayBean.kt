package com.norritra.pay

class PayBean(
    val buy_order_number: String,
    val fee: String,
    val body: String,
    val user_package: String,
    val user_pkg_chn: String,
    val user_system: Int = 1
) {
    fun toMap(): Map<String, String> = mapOf(
        "buy_order_number" to buy_order_number,
        "fee" to fee,
        "body" to body,
        "user_package" to user_package,
        "user_pkg_chn" to user_pkg_chn,
        "user_system" to user_system.toString()
    )
}
