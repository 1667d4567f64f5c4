/*
 * Lists directory entries for choosing a folder, with a null entry drawn as a "..." row that
 * stands for the parent directory. Taps on a row are passed to parentClick or dirClick so the
 * caller can navigate. The toggle on the right of a row records the chosen directory in
 * choiceDirLiveData. currentChoiceView holds the last toggled view, so turning one toggle on turns
 * the previous one off and at most one row looks selected.
 */
package com.ixravo.processingdoc.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.ixravo.processingdoc.R
import com.telnolin.myutils.base.BaseViewHolder
import java.io.File
import java.text.SimpleDateFormat

class ChoiceDialogAdapter : RecyclerView.Adapter<BaseViewHolder>() {
    /**
     * The toggle view last switched on. It is cleared when the user switches that toggle off, so
     * the next selection has no stale view to reset.
     */
    private var currentChoiceView: View? = null
    //null 表示父目录项
    private var listData = arrayListOf<File?>()

    //父目录
    var parentClick: (() -> Unit)? = null

    //点击该文件目录
    var dirClick: ((File) -> Unit)? = null

    /**
     * Holds the chosen directory, or null after it is unselected. Each bind compares its row's
     * file with this value, so the selection survives scrolling and a new setData.
     */
    val choiceDirLiveData = MutableLiveData<File>()

    /**
     * Copies the caller's list, so later changes to that list do not change the rows until setData
     * is called again.
     */
    fun setData(list: List<File?>) {
        synchronized(listData) {
            listData = ArrayList(list)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return BaseViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_choice_dir, parent, false)
        )
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val file = synchronized(listData) { listData[position] }
        val name: String
        val info: String
        if (file == null) {
            //父目录
            name = "..."
            info = "Parent Directory"
            holder.itemView.setOnClickListener { parentClick?.invoke() }
            // The parent row has no toggle, so it can never become the chosen directory.
            holder.getView<View>(R.id.choiceDir).visibility = View.GONE
        } else {
            name = file.name
            // getDateTimeInstance formats the modification time in the device's default locale and
            // style.
            info = "Last edited:" + SimpleDateFormat.getDateTimeInstance().format(file.lastModified())
            holder.itemView.setOnClickListener { dirClick?.invoke(file) }
            //右侧的选择
            holder.getView<View>(R.id.choiceDir).apply {
                visibility = View.VISIBLE
                // Compares by File equality, so a row for the same path shows as selected even
                // after the list is rebuilt with new File objects.
                isSelected = file == choiceDirLiveData.value
                setOnClickListener {
                    // Flips the state first, so the branch below acts on the state the user just
                    // chose.
                    it.isSelected = !it.isSelected
                    if (it.isSelected) {
                        //当前view选中了，那么之前的取消
                        currentChoiceView?.isSelected = false
                        currentChoiceView = it
                        choiceDirLiveData.value = file
                    } else {
                        // Unselecting a row clears the chosen file too.
                        currentChoiceView = null
                        choiceDirLiveData.value = null
                    }
                }
            }
        }
        holder.getView<TextView>(R.id.dirName).text = name
        holder.getView<TextView>(R.id.dirInfo).text = info
    }

    override fun getItemCount(): Int {
        return synchronized(listData) { listData.size }
    }
}
