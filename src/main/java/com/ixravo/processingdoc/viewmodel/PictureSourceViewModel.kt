/*
 * Keeps the picked image paths in selection order and exposes the newest through LiveData;
 * clearing empties the list and posts null.
 */
package com.ixravo.processingdoc.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PictureSourceViewModel : ViewModel() {

    //选中的图片
    val choiceImage = arrayListOf<String>()

    val lastImage = MutableLiveData<String>()

    fun addImage(path: String) {
        choiceImage.add(path)
        lastImage.value = path
    }

    fun cleanImage() {
        choiceImage.clear()
        lastImage.value = null
    }
}
