/*
 * Stores a newly picked filter in the view model and re-filters pages inside the activity's
 * lifecycle coroutine. If the applyAll view is selected, every page is filtered in turn; otherwise
 * only the pager's current page is. Filtering runs on the IO dispatcher, and dialog and adapter
 * updates run back on the main thread.
 */
package com.ixravo.processingdoc.ui.activity

import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.viewmodel.PictureToPdfViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FilterTypeSelectedListener(private val activity: PictureToDocActivity) : (PictureToPdfViewModel.FilterType?) -> Unit {
    override fun invoke(filterType: PictureToPdfViewModel.FilterType?) {
        // Picking the active filter again does nothing. This also covers a null pick when no
        // filter is set yet.
        if (filterType == activity.viewModel.currentFilterType) {
            return
        }
        activity.viewModel.apply {
            // A null pick stops here, so this listener only ever stores a non-null filter type.
            if (filterType == null) {
                return
            } else {
                currentFilterType = filterType
            }
        }
        if (activity.findViewById<ImageView>(R.id.applyAll).isSelected) {
            // 应用全部
            activity.lifecycleScope.launch {
                // Pages are filtered one at a time, and each page is refreshed after its own
                // filter finishes. With three pages, the dialog counts 1/3, 2/3, 3/3.
                for (i in activity.listPathCopy.indices) {
                    activity.loadingDialog.show("正在应用滤镜${i + 1}/${activity.listPathCopy.size}")
                    withContext(Dispatchers.IO) {
                        activity.applyFilterToPage(i)
                    }
                    activity.pictureAdapter.notifyImage(i)
                }
                activity.loadingDialog.dismiss()
            }
        } else {
            // 应用当前页面
            activity.lifecycleScope.launch {
                activity.loadingDialog.show("正在应用滤镜...")
                // The position is read on the main thread before the switch to IO, so a swipe
                // during filtering doesn't change the target page.
                val currentItem = activity.findViewById<ViewPager2>(R.id.pictureViewPager).currentItem
                withContext(Dispatchers.IO) {
                    // If currentFilterType is null by now, the refresh is skipped, but the page is
                    // still notified and the dialog closed.
                    activity.refreshFilter(
                        currentItem,
                        activity.viewModel.currentFilterType ?: return@withContext
                    )
                }
                // The page that was filtered is the one refreshed, even if another is shown now.
                activity.pictureAdapter.notifyImage(currentItem)
                activity.loadingDialog.dismiss()
            }
        }
    }
}
