/*
 * Switches the screen between filter mode and the normal menu. A null mode is ignored. `true`
 * shows `filterMenu` and hides `menu`, and `false` does the reverse. Both cases then call
 * `initFilterBitmap`.
 */
package com.ixravo.processingdoc.ui.activity

import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import com.ixravo.processingdoc.R

internal class PictureToDocFilterMenuCallback(private val activity: PictureToDocActivity) :
    (Boolean?) -> Unit {
    override fun invoke(filterMode: Boolean?) {
        if (filterMode == null) {
            return
        }
        activity.findViewById<View>(R.id.filterMenu).visibility = when (filterMode) {
            true -> {
                View.VISIBLE
            }

            false -> {
                View.GONE
            }
        }
        activity.findViewById<LinearLayoutCompat>(R.id.menu).visibility = when (filterMode) {
            true -> {
                View.GONE
            }

            false -> {
                View.VISIBLE
            }
        }
        // Runs on every non-null toggle, including when filter mode is turned off.
        activity.initFilterBitmap()
    }
}
