package com.norritra.pay.bean

/** One membership offer of vipList; id 1 quarterly, 2 yearly, 3 lifetime. */
class VipItemBean(val id: Int, val now_price: String, val describe: String?)
