/*
 * Collects files under the given paths breadth-first, using a queue seeded with the starting
 * paths. Optional filters decide which files are kept and which folders are entered.
 */
package com.ixravo.processingdoc.file

import java.io.File
import java.util.LinkedList

object FileUtils {

    /**
     * 扫描指定目录下的所有文件（广度优先遍历）
     */
    fun scanFile(
        dirs: List<String>,
        filterAction: ((File) -> Boolean)? = null,
        dirFilterAction: ((File) -> Boolean)? = null
    ): List<File> {
        val result = ArrayList<File>()
        val linkedList = LinkedList<File>()
        linkedList.addAll(dirs.map { File(it) })
        while (linkedList.isNotEmpty()) {
            val first = linkedList.removeFirst()
            when {
                first.isDirectory -> {
                    // A rejected folder is skipped together with everything below it.
                    if (dirFilterAction == null || dirFilterAction(first)) {
                        // listFiles returns null for folders that cannot be read, and those add
                        // nothing.
                        linkedList.addAll(first.listFiles()?.toList() ?: emptyList())
                    }
                }
                // Paths that are neither a file nor a folder, such as missing ones, are dropped.
                first.isFile -> {
                    if (filterAction == null || filterAction(first)) {
                        result.add(first)
                    }
                }
            }
        }
        return result
    }
}
