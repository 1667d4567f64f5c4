/*
 * Keeps the `currentPage` counter in step with the pager.
 */
package com.ixravo.processingdoc.ui.activity

import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.ixravo.processingdoc.R

class PictureToDocPageCallback(private val activity: PictureToDocActivity) :
    ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.apply {
            // Pager positions start at zero, so position 0 shows "1".
            findViewById<TextView>(R.id.currentPage).text = (position + 1).toString()
        }
    }
}
