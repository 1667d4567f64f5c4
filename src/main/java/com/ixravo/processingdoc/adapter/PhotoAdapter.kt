/*
 * Shows a grid of document pictures loaded by Glide from each DocBean's file. A tap toggles the
 * item view's selected state and reports the bean and its new state to onClickListener. The
 * adapter never writes isSelect itself. When a row is rebound, its look is reset to the stored
 * isSelect value.
 */
package com.ixravo.processingdoc.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.DocBean
import com.telnolin.myutils.base.BaseViewHolder

class PhotoAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    private val data = arrayListOf<DocBean>()
    var onClickListener:((DocBean,Boolean)->Unit)?=null

    fun setData(list: List<DocBean>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Rebinds only the rows of beans still in the list. For example, beans at positions 4 and 7
     * lead to notifyItemChanged(4) and notifyItemChanged(7), and beans not in the list are
     * skipped.
     */
    fun changeList(list: List<DocBean>) {
        with(list) {
            map { data.indexOf(it) }.filter { it >= 0 }.forEach {
                notifyItemChanged(it)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_photo, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val item = data[position]
        val view = holder.getView<ImageView>(R.id.photo_content)
        Glide.with(view)
            .load(item.file)
            .into(view)
        // Sets the selected state from the bean on every bind, so a recycled view does not keep
        // the state of the row it showed before.
        holder.itemView.isSelected = item.isSelect
        holder.itemView.setOnClickListener {
            it.isSelected = !it.isSelected
            onClickListener?.invoke(item,it.isSelected)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

}
