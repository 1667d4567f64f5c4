// Stand-in for the Umeng common SDK (com.umeng.commonsdk, not served): analytics is not rebuilt, preInit only keeps its arguments.
package com.umeng.commonsdk

import android.content.Context

object UMConfigure {
    private var appKey: String? = null
    private var channel: String? = null

    fun preInit(context: Context, appKey: String?, channel: String?) {
        this.appKey = appKey
        this.channel = channel
    }
}
