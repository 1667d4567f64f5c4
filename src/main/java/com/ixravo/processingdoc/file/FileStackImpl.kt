/*
 * Keeps visited folders in a LinkedList used as a stack and writes the top folder into the shared
 * currentDir LiveData on every successful push or pop.
 */
package com.ixravo.processingdoc.file

import androidx.lifecycle.MutableLiveData
import java.io.File
import java.util.LinkedList

class FileStackImpl(override val currentDir: MutableLiveData<File>) : FileStack {

    private val dirStack: LinkedList<File> = LinkedList()

    override val stackDirSize: Int
        get() = dirStack.size

    /**
     * 将文件目录加入目录栈（必须是文件夹）
     */
    override fun pushDirFile(file: File): Boolean {
        if (!file.exists()) return false
        if (!file.isDirectory) return false
        // push adds at the head, so peek and pop act on the newest folder.
        dirStack.push(file)
        currentDir.value=file
        return true
    }

    /**
     * 弹出文件夹
     */
    override fun popDirFile(): Boolean {
        // The first pushed folder is never popped, so currentDir always keeps a root.
        if (dirStack.size <= 1) return false
        dirStack.pop()
        currentDir.value=dirStack.peek()
        return true
    }
}
