package com.ixravo.processingdoc.ui.activity

internal class PictureToDocWatermarkCallback(private val activity: PictureToDocActivity) :
    (String) -> Unit {
    override fun invoke(fileName: String) {
        // Request code 11 is what the activity's result handling must match to read the watermark
        // result.
        activity.startActivityForResult(
            WatermarkActivity.getIntent(activity, activity.listPathCopy, fileName),
            11,
        )
    }
}
