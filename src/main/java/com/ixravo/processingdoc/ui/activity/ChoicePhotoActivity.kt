/*
 * Lets the user pick one or several photos from a three-column grid and sends their absolute paths
 * back to the caller. Callers build the launch intent with startRadio or startMultipleRadio and
 * read the reply with getResult; all three use the same private extra keys. On create, the
 * activity starts loading in the view model and passes each item click to it. It redraws the grid
 * with any list the view model returns, and watches both the load state and the selected count.
 * The done button packs the view model's chosen files into the result.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dylanc.longan.intentExtras
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.adapter.PhotoAdapter
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.viewmodel.ChoicePhotoViewModel
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.launch

class ChoicePhotoActivity : AppCompatActivity(R.layout.activity_choice_photo) {

    /**
     * A missing extra defaults to false, which means single selection.
     */
    private val isMultiple: Boolean
            by lazy {
                val isMultiple by intentExtras<Boolean>(IS_MULTIPLE)
                isMultiple ?: false
            }

    /**
     * 选择多张图片时最多可以选择的数量
     */
    private val count: Int by lazy {
        val count by intentExtras<Int>(MULTIPLE_COUNT)
        // Falls back to 1 when the extra is absent; startMultipleRadio always sends it, defaulting
        // to Int.MAX_VALUE.
        count ?: 1
    }

    private val photoAdapter: PhotoAdapter by lazy { PhotoAdapter() }

    private val viewModel: ChoicePhotoViewModel by lazy {
        // isSingle is set only once, when the lazy view model is first read.
        ViewModelProvider(this).get(ChoicePhotoViewModel::class.java).apply {
            isSingle = !isMultiple
        }
    }

    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<RecyclerView>(R.id.photo_recycler).apply {
            layoutManager = GridLayoutManager(this@ChoicePhotoActivity, 3)
            adapter = photoAdapter
        }
        lifecycleScope.launch {
            viewModel.start()
        }

        photoAdapter.onClickListener = { docBean: DocBean, isSelect: Boolean ->
            viewModel.selectItem(docBean, isSelect)?.let {
                photoAdapter.changeList(it)
            }
        }

        viewModel.maxCount = count

        viewModel.picListState.observe(this) { it: ResponseBean<List<DocBean>> ->
            if (it.isLoading()) {
                loadingDialog.show()
            } else {
                loadingDialog.dismiss()
                if (it.isSuccess) {
                    // A success with null data shows an empty grid.
                    photoAdapter.setData(it.data ?: emptyList())
                } else {
                    toast(it.msg)
                }
            }
        }

        viewModel.choiceCount.observe(this) {
            findViewById<TextView>(R.id.ok_choice).text = "完成($it)"
        }

        initListener()
    }


    private fun initListener() {
        findViewById<TextView>(R.id.ok_choice).setOnClickListener {
            val intent = Intent()
            // Paths follow choiceItems order, and an empty selection still returns RESULT_OK with
            // an empty list.
            intent.putStringArrayListExtra(RESULT_KEY,
                ArrayList(viewModel.choiceItems.map { it.file.absolutePath }))
            setResult(RESULT_OK, intent)
            finish()
        }
    }


    companion object {

        private const val IS_MULTIPLE = "IS_MUT"
        private const val MULTIPLE_COUNT = "multiple_count"
        private const val RESULT_KEY = "result_k"

        fun startRadio(context: Context): Intent {
            return Intent(context, ChoicePhotoActivity::class.java).apply {
                putExtra(IS_MULTIPLE, false)
            }
        }

        fun startMultipleRadio(context: Context, count: Int = Int.MAX_VALUE): Intent {
            return Intent(context, ChoicePhotoActivity::class.java).apply {
                putExtra(IS_MULTIPLE, true)
                putExtra(MULTIPLE_COUNT, count)
            }
        }

        fun getResult(intent: Intent): List<String> {
            // Returns an empty list when the reply carries no paths.
            return intent.getStringArrayListExtra(RESULT_KEY) ?: emptyList()
        }

    }
}
