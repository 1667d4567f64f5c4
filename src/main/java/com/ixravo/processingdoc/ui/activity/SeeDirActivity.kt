/*
 * Shows the entries of one folder as a list and lets the user open, share, rename or delete each
 * one. The folder path comes in as an intent extra that start sets. onCreate lists the folder in a
 * coroutine on lifecycleScope, flips a switcher between the list and an empty message, and passes
 * the entries to DocResultAdapter. An item's settings button opens a bottom sheet whose actions
 * change that entry and update the adapter. Tapping a folder opens another instance of this screen
 * for it.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dylanc.longan.safeIntentExtras
import com.dylanc.longan.topActivity
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.adapter.DocResultAdapter
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.dialog.RenameDialog
import com.telnolin.myutils.MyUtilFileProvider
import com.telnolin.myutils.createDialog
import com.telnolin.myutils.show.toast
import java.io.File
import kotlinx.coroutines.launch

class SeeDirActivity : AppCompatActivity(R.layout.activity_see_dir) {

    companion object {

        private const val PATH_KEY = "path_k"
        /**
         * Uses topActivity as the context, so it needs no caller context; it is also used to open
         * subfolders.
         */
        fun start(path: String) {
            val bundle = bundleOf(
                PATH_KEY to path,
            )
            topActivity.startActivity(Intent(topActivity, SeeDirActivity::class.java).putExtras(bundle))
        }
    }

    private val path: String by safeIntentExtras(PATH_KEY)

    /**
     * The two click callbacks are assigned in onCreate.
     */
    val adapter: DocResultAdapter by lazy { DocResultAdapter() }

    /**
     * Built once and reused; its listeners are set again on each open so they act on the tapped
     * entry.
     */
    private val docSettingDialog: Dialog by lazy {
        createDialog(R.layout.dialog_doc_setting).apply {
            // A full-width sheet pinned to the bottom.
            window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window?.setGravity(Gravity.BOTTOM)
        }
    }

    private val renameDialog: RenameDialog by lazy { RenameDialog(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<RecyclerView>(R.id.docConvertRecyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.docConvertRecyclerView).adapter = adapter

        lifecycleScope.launch {
            // listFiles returns null when the path is not a readable directory, so listOrNull is
            // null or empty in both no-file cases.
            val listOrNull = File(path).listFiles()?.map { DocBean(it) }
            // Flip the switcher so the empty layout is shown exactly when there are no files
            if (listOrNull.isNullOrEmpty() xor
                (findViewById<ViewSwitcher>(R.id.viewSwitcher).currentView == findViewById<View>(R.id.emptyLayout))
            ) {
                // Example: the list has files (false) while the empty layout is showing (true), so
                // the xor is true and showNext switches to the list; empty (true) with the empty
                // layout already showing (true) gives false, so nothing changes.
                findViewById<ViewSwitcher>(R.id.viewSwitcher).showNext()
            }
            // Set in every case, but only seen while the empty layout is showing.
            findViewById<TextView>(R.id.emptyText).text = "该文件夹下没有文件"
            if (!listOrNull.isNullOrEmpty()) {
                adapter.setData(listOrNull)
            }
        }

        adapter.settingOnClickListener = { docBean ->
            docSettingDialog.apply {
                findViewById<ImageView>(R.id.docIcon).setImageResource(docBean.icon)
                findViewById<TextView>(R.id.docTitle).text = docBean.name
                findViewById<TextView>(R.id.docSize).text = docBean.fileSize
                findViewById<TextView>(R.id.docDate).text = docBean.date
                findViewById<LinearLayoutCompat>(R.id.shareItem).setOnClickListener {
                    MyUtilFileProvider.otherOpenFile(this@SeeDirActivity, docBean.file)
                    docSettingDialog.dismiss()
                }
                findViewById<LinearLayoutCompat>(R.id.renameItem).setOnClickListener {
                    // The callback gets the renamed file, and the old bean is swapped for a fresh
                    // DocBean built from it.
                    renameDialog.setFile(docBean.file) {
                        adapter.replace(docBean, DocBean(it))
                    }
                    // The sheet closes before the rename dialog opens, so only one is visible at a
                    // time.
                    docSettingDialog.dismiss()
                    renameDialog.show()
                }
                findViewById<LinearLayoutCompat>(R.id.deleteItem).setOnClickListener {
                    // A folder goes with its contents; the item stays when the delete fails.
                    if (docBean.file.deleteRecursively()) adapter.notifyItemRemoved(docBean) else toast("删除失败")
                    docSettingDialog.dismiss()
                }
                show()
            }
        }

        adapter.itemOnClickListener = { docBean ->
            if (docBean.file.isDirectory)
                start(docBean.file.absolutePath)
            else
                MyUtilFileProvider.otherOpenFile(this@SeeDirActivity, docBean.file)
        }
    }
}
