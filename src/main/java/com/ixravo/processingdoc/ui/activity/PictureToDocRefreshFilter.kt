/*
 * Reapplies the current filter at `index`, and does nothing when none is set.
 */
package com.ixravo.processingdoc.ui.activity

internal fun PictureToDocActivity.refreshCurrentFilter(index: Int) {
    viewModel.currentFilterType?.let {
        refreshFilter(index, it)
    }
}
