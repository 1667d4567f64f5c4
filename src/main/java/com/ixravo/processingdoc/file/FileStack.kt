/*
 * Contract for folder navigation: a stack of visited folders whose top is published through
 * currentDir.
 */
package com.ixravo.processingdoc.file

import androidx.lifecycle.MutableLiveData
import java.io.File

interface FileStack {

    val stackDirSize: Int

    val currentDir: MutableLiveData<File>

    /**
     * 将文件目录加入目录栈（必须是文件夹）
     */
    fun pushDirFile(file: File): Boolean

    /**
     * 弹出文件夹
     */
    fun popDirFile(): Boolean

}
