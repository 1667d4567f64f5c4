/*
 * Keeps at most one of the given views selected, stores each paired value in the view's tag, and
 * reports the clicked view's value through a lambda and a LiveData.
 */
package com.telnolin.myutils.view

import android.view.View
import androidx.lifecycle.MutableLiveData

/**
 * 设置{@link View}多个中只能选择单个的工具类
 */
class ViewSingleChoiceHelp<T>(val views : List<Pair<View, T?>>) {

    //点击了哪个view
    var choiceView : View? = null
        private set

    //view的点击事件，如果不想用lambda，可以用liveData
    var onClickListener : ((choiceItem : T) -> Unit)? = null

    //当前选择的项
    val currentChoiceItem = MutableLiveData<T?>()

    init {
        //设置view的tag
        views.forEach {
            it.first.tag = it.second
        }
        //同步当前选中的view和选择项
        choiceView?.isSelected = true
        // choiceView is still null here, so no view starts selected and the LiveData starts as
        // null.
        currentChoiceItem.value = choiceView?.tag as T?
        //初始化点击监听
        initListener()
    }


    /**
     * 设置选择项
     */
    fun setChoiceItem(tag : T){
        val pair = views.firstOrNull {
            it.second == tag
        }
        // Runs the click listener, so choosing in code also updates the selection and both
        // notifications; a tag with no match does nothing.
        pair?.first?.performClick()
    }

    private fun initListener() {
        views.forEach { pair ->
            pair.first.setOnClickListener {
                choiceView?.isSelected = false

                choiceView = it
                choiceView?.isSelected = true

                choiceView?.tag?.let {
                    // Skipped for a view paired with null, but the LiveData below is still set to
                    // null.
                    onClickListener?.invoke(it as T)
                }
                currentChoiceItem.value = choiceView?.tag as T?
            }
        }
    }

}
