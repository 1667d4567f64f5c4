/*
 * Shows DocBean files as rows and toggles a file's selection when its row is tapped.
 * onBindViewHolder copies the bean's icon, name, size and date into the row's views, and the click
 * handler flips the bean's isSelect, mirrors it on the row, then passes the bean to
 * itemOnClickListener.
 */
package com.ixravo.processingdoc.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.DocBean
import com.telnolin.myutils.base.BaseViewHolder

class SelectDocAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    var data = arrayListOf<DocBean>()

    var itemOnClickListener: ((docBean: DocBean) -> Unit)? = null

    /**
     * Copies the given items into the adapter's own list and redraws every row, so later changes
     * to the caller's list are not shown until setData runs again.
     */
    fun setData(data: List<DocBean>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val from = LayoutInflater.from(parent.context)
        return BaseViewHolder(from.inflate(R.layout.item_select_doc, parent, false))
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val docBean = data[position]
        holder.getView<ImageView>(R.id.docIcon).setImageResource(docBean.icon)
        holder.getView<TextView>(R.id.docTitle).text = docBean.name
        holder.getView<TextView>(R.id.docSize).text = docBean.fileSize
        holder.getView<TextView>(R.id.docDate).text = docBean.date
        // Set on every bind because a recycled row may still show the previous bean's selected
        // state.
        holder.itemView.isSelected = docBean.isSelect
        holder.itemView.setOnClickListener {
            docBean.isSelect = !docBean.isSelect
            it.isSelected = docBean.isSelect
            itemOnClickListener?.invoke(docBean)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
