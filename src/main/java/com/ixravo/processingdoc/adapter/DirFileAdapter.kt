/*
 * Shows a list of DocBean documents with a Glide thumbnail from getFirstPic, the name, a picture
 * count and the date. A row tap and a tap on its settings button go to two separate callbacks.
 * Callers change rows by object rather than by position: notifyItemChanged, replace and
 * notifyItemRemoved find the bean with indexOf, which relies on DocBean equality. When the bean is
 * not found, none of them change the list or notify the view.
 */
package com.ixravo.processingdoc.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.DocBean
import com.telnolin.myutils.base.BaseViewHolder

class DirFileAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    var data = arrayListOf<DocBean>()
    var itemOnClickListener:((DocBean)->Unit)? = null
    var settingOnClickListener:((DocBean)->Unit)? = null

    fun setData(list: List<DocBean>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Rebinds only the row of the given bean, so only that row redraws.
     */
    fun notifyItemChanged(docBean: DocBean) {
        val indexOf = data.indexOf(docBean)
        if(indexOf!=-1){
            notifyItemChanged(indexOf)
        }
    }

    /**
     * Puts the new bean in the old one's slot. For example, if old is at index 3, new takes index
     * 3 and only row 3 is rebound.
     */
    fun replace(oldDocBean: DocBean,newDocBean: DocBean){
        val indexOf = data.indexOf(oldDocBean)
        if(indexOf!=-1){
            data[indexOf] = newDocBean
            notifyItemChanged(indexOf)
        }
    }

    /**
     * The index is read before removal because the bean is no longer in the list afterwards. For
     * example, a bean at index 2 is removed and notifyItemRemoved(2) slides the rows below it up
     * by one.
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
            LayoutInflater.from(parent.context).inflate(R.layout.item_dir_result, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val docBean = data[position]

        val imageView = holder.getView<ImageView>(R.id.docIcon)
        Glide.with(holder.itemView).load(docBean.getFirstPic()).into(imageView)
        holder.getView<TextView>(R.id.docTitle).text = docBean.name
        // Appends 张 to the count, so 5 pictures show as "5张".
        holder.getView<TextView>(R.id.docSize).text = "${docBean.getFileCount()}张"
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
