/*
 * Enumerates three app kinds, wechat, qq and other, with no data attached.
 */
package com.ixravo.processingdoc.dialog

enum class AppType {
    wechat,
    qq,
    other
}
