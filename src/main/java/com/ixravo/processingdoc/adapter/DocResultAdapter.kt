/*
 * Lists processed documents, showing each DocBean's icon resource, name, size text and date, with
 * separate callbacks for a row tap and its settings button. setData replaces the contents of the
 * same data list. The other helpers take a bean instead of a position and find it with indexOf,
 * which relies on DocBean equality. A bean that is not in the list is ignored, so callers can pass
 * stale objects without causing a wrong notification.
 */
package com.ixravo.processingdoc.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.DocBean
import com.telnolin.myutils.base.BaseViewHolder

class DocResultAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    var data = arrayListOf<DocBean>()
    var itemOnClickListener:((DocBean)->Unit)? = null
    var settingOnClickListener:((DocBean)->Unit)? = null

    fun setData(list: List<DocBean>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Redraws the row that holds the given bean and nothing else.
     */
    fun notifyItemChanged(docBean: DocBean) {
        val indexOf = data.indexOf(docBean)
        if(indexOf!=-1){
            notifyItemChanged(indexOf)
        }
    }

    /**
     * Keeps the position and swaps only the object. For example, an old bean at index 1 is
     * replaced at index 1, and row 1 is rebound with the new bean's fields.
     */
    fun replace(oldDocBean: DocBean,newDocBean: DocBean){
        val indexOf = data.indexOf(oldDocBean)
        if(indexOf!=-1){
            data[indexOf] = newDocBean
            notifyItemChanged(indexOf)
        }
    }

    /**
     * Reads the index before removing because the bean cannot be found after removal. remove on a
     * missing bean changes nothing, and the index check then skips notifying the view.
     */
    fun notifyItemRemoved(docBean: DocBean) {
        val indexOf = data.indexOf(docBean)
        data.remove(docBean)
        if(indexOf!=-1){
            notifyItemRemoved(indexOf)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_doc_result, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val docBean = data[position]

        holder.getView<ImageView>(R.id.docIcon).setImageResource(docBean.icon)
        holder.getView<TextView>(R.id.docTitle).text = docBean.name
        holder.getView<TextView>(R.id.docSize).text = docBean.fileSize
        holder.getView<TextView>(R.id.docDate).text = docBean.date
        holder.getView<View>(R.id.docSetting).setOnClickListener {
            settingOnClickListener?.invoke(docBean)
        }
        holder.itemView.setOnClickListener {
            itemOnClickListener?.invoke(docBean)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }
}
