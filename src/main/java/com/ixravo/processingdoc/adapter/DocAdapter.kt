/*
 * Backs the home list of documents, showing each DocBean's icon resource, name, size text and
 * date, with one callback for row taps. setData replaces the whole list. onMove exchanges two
 * entries and reports the move to RecyclerView, so rows can be reordered in place without
 * rebinding everything.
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
import com.telnolin.myutils.show.iLog

class DocAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    var data = arrayListOf<DocBean>()
    var itemOnClickListener:((DocBean)->Unit)? = null

    fun setData(list: List<DocBean>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_home_doc, parent, false)
        )
    }

    /**
     * Exchanges the entries at the two positions rather than shifting the ones between them. If
     * either position is not below data.size, it only writes a log line and leaves the list
     * unchanged.
     */
    fun onMove(position: Int, toPosition: Int) {
        if(position<data.size&&toPosition<data.size){
            val docBean = data[position]
            data[position] = data[toPosition]
            data[toPosition] = docBean
            notifyItemMoved(position, toPosition)
        }else{
            iLog("下标越界")
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val docBean = data[position]
        holder.getView<ImageView>(R.id.docIcon).setImageResource(docBean.icon)
        holder.getView<TextView>(R.id.docTitle).text = docBean.name
        holder.getView<TextView>(R.id.docSize).text = docBean.fileSize
        holder.getView<TextView>(R.id.docDate).text = docBean.date
        holder.itemView.setOnClickListener {
            itemOnClickListener?.invoke(docBean)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
