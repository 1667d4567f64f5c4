/*
 * Starts `WatermarkActivity` with the copied paths and the given file name, expecting a result
 * under `WATERMARK_REQUEST_CODE`.
 */
package com.ixravo.processingdoc.ui.activity

internal class PictureToDocWatermarkCallback(private val activity: PictureToDocActivity) :
    (String) -> Unit {
    override fun invoke(fileName: String) {
        activity.startActivityForResult(
            WatermarkActivity.getIntent(activity, activity.listPathCopy, fileName),
            PictureToDocActivity.WATERMARK_REQUEST_CODE,
        )
    }
}
