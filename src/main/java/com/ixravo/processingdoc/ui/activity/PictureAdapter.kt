/*
 * Feeds the ViewPager2 in WatermarkActivity one PictureFragment per working-copy path. It keeps
 * each fragment it creates under its position, so a later rebind can pass the path again to the
 * fragment that already exists.
 */
package com.ixravo.processingdoc.ui.activity

import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import com.ixravo.processingdoc.ui.fragment.PictureFragment

class PictureAdapter(private val activity: WatermarkActivity) : FragmentStateAdapter(activity) {
    private val fragments by lazy {
        SparseArray<PictureFragment>()
    }

    override fun getItemCount(): Int {
        return activity.listPathCopy.size
    }

    override fun createFragment(position: Int): Fragment {
        val currentPathCopy = activity.listPathCopy[position]
        return PictureFragment(currentPathCopy).also {
            fragments.put(position, it)
        }
    }

    override fun onBindViewHolder(
        holder: FragmentViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        // Positions with no fragment recorded by createFragment are skipped. For the others, this
        // call is how notifyDataSetChanged in the activity reaches the pictures already on screen.
        fragments[position]?.notifyImage(activity.listPathCopy[position])
    }
}
