/*
 * Creates one PictureFragment per path and keeps each created fragment by position so it can be
 * told to redraw. On each redraw, the file's byte length is compared with the last length seen for
 * that path. A different length forces a reload, and an equal length reuses the cached image.
 */
package com.ixravo.processingdoc.ui.activity

import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import com.ixravo.processingdoc.ui.fragment.PictureFragment
import java.io.File
import java.util.WeakHashMap

class PictureToDocPagerAdapter(private val activity: PictureToDocActivity) : FragmentStateAdapter(activity) {
    private val fragments: SparseArray<PictureFragment> by lazy {
        SparseArray()
    }
    override fun getItemCount(): Int = activity.listPathCopy.size
    /**
     * As a WeakHashMap, an entry can drop out once its key string isn't strongly held elsewhere.
     * The length then counts as unknown and forces a reload.
     */
    private val preFileSize: WeakHashMap<String, Long> = WeakHashMap()
    override fun createFragment(position: Int): Fragment {
        return PictureFragment(activity.listPathCopy[position]).apply {
            fragments.put(position, this)
        }
    }

    override fun onBindViewHolder(
        holder: FragmentViewHolder,
        position: Int,
        payloads: List<Any>
    ) {
        super.onBindViewHolder(holder, position, payloads)
        val path = activity.listPathCopy[position]
        val file = File(path)
        // 如果文件内容改变,则重新加载
        if (preFileSize[path] == null || preFileSize[path] != file.length()) {
            fragments[position]?.notifyImage(path)
        } else {
            fragments[position]?.useCacheNotifyImage(path)
        }
        preFileSize[path] = file.length()
    }

    fun notifyImage(position: Int) {
        val path = activity.listPathCopy[position]
        val file = File(path)
        fragments[position]?.notifyImage(activity.listPathCopy[position])
        // Recording the length after a forced reload lets the next bind of this path use the
        // cache.
        preFileSize[path] = file.length()
    }
}
