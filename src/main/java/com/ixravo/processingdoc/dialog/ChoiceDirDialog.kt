/*
 * Shows a full-screen directory picker that starts at the external storage root and lets the user
 * walk down into subdirectories and back up. Navigation calls pushDirFile and popDirFile on the
 * delegated FileStack, and an observer on its currentDir redraws the path label and the list. A
 * tap on a row only changes choicePath, and confirming hands choicePath to onChoiceResult before
 * closing.
 */
package com.ixravo.processingdoc.dialog

import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.MutableLiveData
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.adapter.ChoiceDialogAdapter
import com.ixravo.processingdoc.file.FileStack
import com.ixravo.processingdoc.file.FileStackImpl
import com.telnolin.myutils.show.toast
import java.io.File

class ChoiceDirDialog(private val title : String = "选择目录") : DialogFragment(),
    FileStack by FileStackImpl(MutableLiveData()) {

    /**
     * Receives the chosen absolute path on confirm; if left null, confirm only dismisses.
     */
    var onChoiceResult : ((String)->Unit)? =null
    private val adapter = ChoiceDialogAdapter()
    /**
     * Holds either the directory shown or the row tapped last, whichever changed most recently.
     */
    private var choicePath :String = Environment.getExternalStorageDirectory().absolutePath


    override fun onStart() {
        super.onStart()
        // The dialog fills the screen. This runs in onStart
        // because the window has its size and padding reset before that point.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog?.window?.decorView?.layoutParams = WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        dialog?.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        dialog?.window?.decorView?.setPadding(0,0,0,0)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val contentView = inflater.inflate(R.layout.dialog_choice, container, false)

        // The root is pushed before onViewCreated registers the currentDir observer; LiveData
        // delivers its latest value once observing starts, so the first listing still appears.
        pushDirFile(Environment.getExternalStorageDirectory())
        return contentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.choiceDirTitle).text=title
        requireView().findViewById<RecyclerView>(R.id.choiceDirView).layoutManager= LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.choiceDirView).adapter=adapter
        initListener()
    }

    private fun initListener() {
        currentDir.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            // Non-directory values are ignored, and a null listFiles result, as for an unreadable
            // directory, leaves the old list in place.
            if (it.isDirectory) {
                requireView().findViewById<TextView>(R.id.currentPath).text=it.absolutePath
                choicePath = it.absolutePath
                // visible subdirectories, sorted by name
                val list = it.listFiles()
                    ?.filter { it.isDirectory && it.name.firstOrNull() != '.' }
                    ?.sortedBy { it.name }?.toMutableList<File?>()
                if (list != null) {
                    // a null entry stands for the parent directory
                    if (stackDirSize > 1) list.add(0, null)
                    adapter.setData(list)
                }
            }
        }
        adapter.choiceDirLiveData.observe(viewLifecycleOwner){
            // Tapping a row only changes the selection that will be confirmed; it does not
            // navigate into that directory. Unselecting it goes back to the directory shown.
            choicePath = (it ?: currentDir.value)?.path ?: choicePath
        }

        // The null row added when stackDirSize > 1 calls this to go up one level.
        adapter.parentClick = {
            popDirFile()
        }

        // The directory may have been removed since it was listed, so it is checked before
        // descending.
        adapter.dirClick = {
            if(it.exists() && it.isDirectory){
                pushDirFile(it)
            }else{
                toast("选择的不是目录")
            }
        }
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.sure).setOnClickListener {
            val file = currentDir.value
            // This only requires a current directory; the path sent is choicePath, which may be a
            // tapped subdirectory rather than currentDir itself.
            if(file?.absolutePath!=null){
                onChoiceResult?.invoke(choicePath)
            }
            // The dialog closes whether or not a result was sent.
            dismiss()
        }


    }
}
