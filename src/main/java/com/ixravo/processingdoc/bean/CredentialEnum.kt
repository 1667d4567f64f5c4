/*
 * Lists the credential types, each with a title, a count and two mipmap resources, pic and
 * picContent; count is 2 only for idCard and IDCordAndYingHk and 1 for every other entry.
 */
package com.ixravo.processingdoc.bean

import com.ixravo.processingdoc.R

enum class CredentialEnum(val title: String, val count: Int, val pic: Int, val picContent: Int) {
    IDCordDan("仅单面", 1, R.mipmap.sfz_dan, R.mipmap.sfz_dan_content),
    idCard("身份证", 2, R.mipmap.sfz, R.mipmap.sfz_content),
    bankCard("银行卡", 1, R.mipmap.yhk, R.mipmap.yhk_content),
    householdRegistration("户口簿", 1, R.mipmap.hkb, R.mipmap.hkb_content),
    businessLicense("营业执照", 1, R.mipmap.yyzz, R.mipmap.yyzz_content),
    drivers("驾驶证", 1, R.mipmap.jsz, R.mipmap.jsz_content),
    driving("行驶证", 1, R.mipmap.xsz2, R.mipmap.xsz2_content),
    huzhao("护照", 1, R.mipmap.hz, R.mipmap.hz_content),
    IDCordAndYingHk("组合", 2, R.mipmap.sfz_yhk, R.mipmap.sfz_yhk_content)
    ;

}
