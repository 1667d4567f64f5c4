/*
 * Each save destination pairs a display label, a root folder path and the activity class that
 * lists its files.
 */
package com.ixravo.processingdoc.ui

import android.app.Activity
import com.ixravo.processingdoc.file.DocConvertHelper
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.ixravo.processingdoc.ui.activity.DocConvertListActivity
import com.ixravo.processingdoc.ui.activity.FileScanListActivity
import kotlin.reflect.KClass

enum class SaveLocation(val label:String, val rootPath:String, private val clz: KClass<out Activity>) {
    PicToDoc("文件转换库", DocConvertHelper.path, DocConvertListActivity::class),
    /**
     * Reading docScanDir here creates the document-scan folder as soon as the enum is first
     * initialized.
     */
    PicScan("文件扫描库", ImageListToFileHelper.docScanDir, FileScanListActivity::class),
    ;

}
