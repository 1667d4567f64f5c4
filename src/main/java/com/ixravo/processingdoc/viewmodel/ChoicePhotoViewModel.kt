/*
 * Tracks the pictures a user picks from .png and .jpg files found under the DCIM directory, in
 * either single or capped multi-selection mode. selectItem updates the ordered choiceItems list,
 * publishes its size through choiceCount, and returns the beans the caller must show as
 * deselected. start scans on the IO dispatcher and reports loading, data or error through
 * picListState.
 */
package com.ixravo.processingdoc.viewmodel

import android.os.Environment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ixravo.processingdoc.bean.DocBean
import com.ixravo.processingdoc.file.FileUtils
import com.telnolin.myutils.bean.ResponseBean
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChoicePhotoViewModel : ViewModel() {
    /**
     * 返回需要取消选中的对象
     */
    fun selectItem(docBean: DocBean, isSelect: Boolean): List<DocBean>? {
        var needRemove: List<DocBean>? = null
        if (isSelect) {
            // In single mode every earlier choice is unflagged, cleared and returned, so the new
            // item replaces them.
            if (isSingle) {
                choiceItems.forEach {
                    it.isSelect = false
                }
                needRemove = choiceItems.toList()
                choiceItems.clear()
            }
            if (!choiceItems.contains(docBean)) {
                choiceItems.add(docBean)
                // Going over maxCount evicts the oldest choice. For example, with maxCount 3 and
                // A, B and C chosen, picking D removes A and returns [A]; A's isSelect flag is
                // left to the caller.
                if (choiceItems.size > maxCount) {
                    needRemove = mutableListOf(choiceItems.removeFirst())
                }
            }
        } else {
            docBean.isSelect = false
            choiceItems.remove(docBean)
        }
        choiceCount.value = choiceItems.size
        return needRemove
    }

    var isSingle = false
    /**
     * 本次选择到的对象
     */
    val choiceItems: LinkedList<DocBean> = LinkedList()
    val choiceCount: MutableLiveData<Int> = MutableLiveData()
    var maxCount: Int = 1

    val picListState = MutableLiveData<ResponseBean<List<DocBean>>>()

    suspend fun start() {
        // Setting value directly needs the main thread, so start must be called from it; the
        // results later use postValue from IO.
        picListState.value = ResponseBean.loading()
        withContext(Dispatchers.IO) {
            try {
                val result = scanFile()
                picListState.postValue(ResponseBean.okData(result))
            } catch (e: Exception) {
                picListState.postValue(ResponseBean.error("扫描失败"))
            }
        }
    }

    private fun scanFile(): List<DocBean> {
        val path = Environment.getExternalStorageDirectory().absolutePath + "/" + Environment.DIRECTORY_DCIM
        val result = FileUtils.scanFile(listOf(path), {
            // Extensions match without regard to case, so PHOTO.JPG is included.
            it.name.endsWith(".png", true) || it.name.endsWith(".jpg", true)
        })
        return result.map {
            DocBean(it)
        }
    }
}
