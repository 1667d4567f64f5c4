/*
 * A dialog that renames a file given through setFile to the name typed by the user, keeping it in
 * the same directory. setFile must be called before the OK button is pressed. Otherwise the dialog
 * shows a message and closes. On a successful rename, the optional onSuccess callback receives the
 * new File.
 */
package com.ixravo.processingdoc.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import com.ixravo.processingdoc.R
import com.telnolin.myutils.show.toast
import java.io.File

class RenameDialog constructor(context: Context) : Dialog(context) {
    /**
     * Both set together by setFile; null until then.
     */
    private var file: File? = null
    private var onSuccess: ((File) -> Unit)? = null

    init {
        window?.run {
            decorView.setBackgroundColor(Color.TRANSPARENT)
            decorView.setPadding(0, 0, 0, 0)
        }
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        setContentView(R.layout.dialog_re_name)
    }

    fun setFile(file: File, onSuccess: ((File) -> Unit)? = null) {
        this.file = file
        this.onSuccess = onSuccess
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<TextView>(R.id.cancelFileName).setOnClickListener {
            dismiss()
        }
        findViewById<TextView>(R.id.okFileName).setOnClickListener {
            var newFileName = findViewById<EditText>(R.id.newFileName).text.toString()
            // An empty name keeps the dialog open so the user can type again.
            if (newFileName.isEmpty()) {
                toast("请输入新的文件名")
                return@setOnClickListener
            }
            if (file == null) {
                toast("请设置需要修改的文件")
                dismiss()
                return@setOnClickListener
            }

            val file = file!!
            // Regular files keep their original extension; a name with no dot has none.
            val suffixName = file.name.substringAfterLast(".", "")
            // Example: renaming "report.pdf" to "final" gives "final.pdf", and "final.pdf" stays
            // as typed. Directories, and files whose name has no dot, take the typed name
            // unchanged. For "a.tar.gz" only "gz" is treated as the extension.
            if (file.isFile && suffixName.isNotEmpty()) {
                if (!newFileName.endsWith(".$suffixName")) {
                    newFileName += ".$suffixName"
                }
            }

            // The new file sits in the same parent directory as the old one.
            val newFile = File(file.parent, newFileName)
            // renameTo reports failure by returning false, and onSuccess runs only when it returns
            // true.
            if (file.renameTo(newFile)) {
                toast("修改成功")
                onSuccess?.invoke(newFile)
            } else {
                toast("修改失败")
            }
            // Closes the dialog whether or not the rename succeeded.
            dismiss()
        }
    }
}
