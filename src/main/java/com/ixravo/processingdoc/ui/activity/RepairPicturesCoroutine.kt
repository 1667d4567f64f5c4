/*
 * Hands every page path to the view model's mask-based repair, then opens the repair result screen
 * with the pages that came back repaired.
 */
package com.ixravo.processingdoc.ui.activity

import com.telnolin.myutils.show.iLog
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.CoroutineScope

/**
 * 修复图片
 */
internal suspend fun PictureToDocActivity.repairPicturesCoroutine(scope: CoroutineScope) {
    loadingDialog.show()
    loadingDialog.setMessage("正在修复中...")
    val inpaintingPictures = viewModel.picInpaintingByMask(listPathCopy)
    scope.iLog("修复结果:$inpaintingPictures")
    loadingDialog.dismiss()
    // Stops on an empty or all-null result.
    if (inpaintingPictures.isEmpty() || inpaintingPictures.all { it == null }) {
        toast("修复失败")
        return
    }
    // Pairs each path with the result at its index and drops pages with a null result, so paths
    // [p1, p2] with results [a, null] give [(p1, a)].
    val result = listPathCopy.mapIndexedNotNull { index, raw ->
        val inpainted = inpaintingPictures[index] ?: return@mapIndexedNotNull null
        raw to inpainted
    }
    PicRepairResultActivity.start(result)

}
