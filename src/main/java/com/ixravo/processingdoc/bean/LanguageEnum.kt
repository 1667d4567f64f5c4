/*
 * Lists the languages offered for translation, each as an enum constant holding a language code
 * string, a Chinese display name and a mipmap icon resource id; the first constant uses the code
 * "auto" for automatic detection rather than a real language, and the rest carry icons numbered 1
 * to 25.
 */
package com.ixravo.processingdoc.bean

import com.ixravo.processingdoc.R

/**
 * Constant names differ in case from their codes, so valueOf("jp") fails because the constant is
 * JP; match on code instead.
 */
enum class LanguageEnum(val code: String, val countryName: String, val icon: Int) {
    auto("auto", "自动检测", R.mipmap.ic_zidong),
    ZH("zh", "中文", R.mipmap.ic_country_1),
    EN("en", "英语", R.mipmap.ic_country_2),
    JP("jp", "日语", R.mipmap.ic_country_3),
    KOR("kor", "韩语", R.mipmap.ic_country_4),
    FRA("fra", "法语", R.mipmap.ic_country_5),
    DE("de", "德语", R.mipmap.ic_country_6),
    SPA("spa", "西班牙语", R.mipmap.ic_country_7),
    th("th", "泰语", R.mipmap.ic_country_8),
    ara("ara", "阿拉伯语", R.mipmap.ic_country_9),
    ru("ru", "俄语", R.mipmap.ic_country_10),
    PT("pt", "葡萄牙语", R.mipmap.ic_country_11),
    IT("it", "意大利语", R.mipmap.ic_country_12),
    el("el", "希腊语", R.mipmap.ic_country_13),
    nl("nl", "荷兰语", R.mipmap.ic_country_14),
    pl("pl", "波兰语", R.mipmap.ic_country_15),
    bul("bul", "保加利亚语", R.mipmap.ic_country_16),
    est("est", "爱沙尼亚语", R.mipmap.ic_country_17),
    dan("dan", "丹麦语", R.mipmap.ic_country_18),
    fin("fin", "芬兰语", R.mipmap.ic_country_19),
    cs("cs", "捷克语", R.mipmap.ic_country_20),
    rom("rom", "罗马尼亚语", R.mipmap.ic_country_21),
    slo("slo", "斯洛文尼亚语", R.mipmap.ic_country_22),
    swe("swe", "瑞典语", R.mipmap.ic_country_23),
    hu("hu", "匈牙利语", R.mipmap.ic_country_24),
    vie("vie", "越南语", R.mipmap.ic_country_25),
}
