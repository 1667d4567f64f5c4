/*
 * Lets the app expose its own files to other apps through content URIs built with one authority
 * derived from its package name. It can create subfolders of the external cache directory for
 * shared files, open a file in another app, or send it to a share sheet.
 */
package com.telnolin.myutils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.dylanc.longan.shareFile
import com.telnolin.myutils.utils.MyUtils
import java.io.File

class MyUtilFileProvider : FileProvider() {
    companion object {
        /**
         * Computed once, on first access, from the application's package name.
         */
        val authorities by lazy {
            MyUtils.application.packageName + ".myUtils.file_provider"
        }

        /**
         * 分享目录，可通过 @see createOrGetShareDir 创建获取一个目录
         */
        val shareDir: File?
            get() = MyUtils.application.externalCacheDir

        /**
         * 创建或获取一个分享目录
         * @param dirName 目录名称
         */
        fun createOrGetShareDir(dirName: String): File? {
            // The external cache directory can be null, for example when external storage is
            // unavailable, so callers get null too.
            val shareDir = this.shareDir ?: return null
            val file = File(shareDir, dirName)
            // An existing directory is reused. A nested name such as "a/b" creates every missing
            // level.
            if (!file.exists()) {
                file.mkdirs()
            }
            return file
        }

        /**
         * 其他应用打开文件
         */
        fun otherOpenFile(context: Context, file: File) {
            //调用其他应用打开文件
            val intent = Intent(Intent.ACTION_VIEW)
            //设置intent的data属性
            intent.setData(getUriForFile(MyUtils.application, authorities, file))
            // The read grant lets the receiving app open the content URI without any storage
            // permission of its own.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            //跳转
            context.startActivity(intent)
        }

        /**
         * 分享文件
         */
        fun shareFile(context: Context, file: File) {
            // This resolves to the imported top-level shareFile, not to this method, because it
            // passes a Uri and a title string.
            shareFile(getFileUri(file), "分享压缩包")
        }

        /**
         * It uses the same authority as otherOpenFile, so both build identical URIs for a given
         * file.
         */
        fun getFileUri(file: File): Uri {
            return getUriForFile(MyUtils.application, authorities, file)
        }
    }
}
