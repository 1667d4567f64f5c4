package com.ixravo.processingdoc.ui.activity

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ixravo.processingdoc.viewmodel.PictureToPdfViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 初始化滤镜bitmap
 */
internal suspend fun PictureToDocActivity.initFilterBitmapCoroutine(
    viewToType: List<Pair<ImageView, PictureToPdfViewModel.FilterType>>,
    bitmapPath: String
) {
    viewToType.forEach { (imageView, filterType) ->
        val bitmapTag = "${bitmapPath}_${filterType.name}"
        // The filtered bitmap is built before switching to Main, so only the tag check and the
        // Glide load run on the UI thread.
        val filterBitmap = getFilterBitmap(bitmapPath, filterType)
        withContext(Dispatchers.Main) {
            // 检查 ImageView 的当前 tag 是否匹配，避免无效加载
            if (imageView.tag == bitmapTag && imageView.drawable != null) return@withContext
            // Tag format is path_FILTERNAME; the check above skips a reload when that tag already
            // matches and a drawable is shown.
            imageView.tag = bitmapTag
            Glide.with(imageView)
                .load(filterBitmap)
                .into(imageView)
            // The last choice is forgotten, not re-applied: the pages keep their filters, and any
            // filter, the same one too, can be chosen for this page.
            viewModel.currentFilterType = null
        }
    }
}
