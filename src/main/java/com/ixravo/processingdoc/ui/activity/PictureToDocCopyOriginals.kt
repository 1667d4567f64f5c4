package com.ixravo.processingdoc.ui.activity

import com.telnolin.myutils.utils.getNotExistFile
import java.io.File

internal fun PictureToDocActivity.copyOriginalPaths() {
    // A null oriListPath leaves an empty list rather than null.
    listPathCopy =
        oriListPath?.map {
            val oldFile = File(it)
            if (!copyDir.exists()) {
                copyDir.mkdir()
            }
            // Pick a free name in the copy directory so existing copies are kept
            val file = getNotExistFile(File(copyDir, oldFile.name))
            oldFile.copyTo(file)
            file.absolutePath
        }
            ?.toMutableList() ?: mutableListOf()
}
