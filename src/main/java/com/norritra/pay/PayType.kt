package com.norritra.pay

enum class PayType(val type: String) {
    ali("ali"), wx("wx")
}
