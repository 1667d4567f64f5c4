/*
 * A RecyclerView holder that caches child views by id in a SparseArray of weak references.
 * Repeated getView calls skip findViewById while the cached view is still reachable.
 */
package com.telnolin.myutils.base

import android.content.Context
import android.util.SparseArray
import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val context by lazy { itemView.context }

    private val childView = SparseArray<WeakReference<View>>()

    fun <V : View> getView(@IdRes viewId: Int): V {
        // Gives null when the id was never cached or its reference was cleared, and either case
        // falls through to a fresh lookup.
        val view = childView[viewId]?.get() as? V
        return when {
            view != null -> view
            else -> itemView.findViewById<V>(viewId).also { childView.put(viewId, WeakReference(it)) }
        }
    }
}
