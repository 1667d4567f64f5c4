/*
 * Wraps a File for the document lists and derives display values from it: the name, a selection
 * flag, the modification date and size, a Format found from the file suffix, and an icon chosen
 * from that Format. date, fileSize and format are computed once on first read, so later changes to
 * the file are not reflected. The companion shares one date formatter through a WeakReference and
 * builds a new one whenever the old one has been collected.
 */
package com.ixravo.processingdoc.bean

import android.text.format.Formatter

import androidx.annotation.DrawableRes

import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.file.Format
import com.telnolin.myutils.utils.MyUtils

import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale

class DocBean(val file: File) : ISelect {
    val name = file.name
    override var isSelect = false
    val date: String by lazy {
        simpleDateFormat.format(file.lastModified())
    }
    val fileSize: String by lazy {
        Formatter.formatFileSize(MyUtils.application, file.length())
    }

    val format by lazy {
        // A name with no dot, or ending in ".", has no suffix, so it matches nothing and format
        // stays null.
        val format = name.substringAfterLast(".", "")
        // Only the text after the last dot is compared, case-sensitively, against each Format's
        // suffixes with a dot prefixed: "a.tar.PDF" yields ".PDF", which matches only a suffix
        // written exactly that way.
        Format.values().find {
            it.suffix.any { format.isNotEmpty() && it == ".$format" }
        }
    }

    val icon: Int
        @DrawableRes get() {
            return when (format) {
                Format.excel -> R.mipmap.ic_format_xls
                Format.doc -> R.mipmap.ic_format_word
                Format.ppt -> R.mipmap.ic_format_ppt
                Format.pdf -> R.mipmap.ic_format_pdf
                Format.pic -> R.mipmap.ic_format_pic
                else -> if (file.isDirectory) R.mipmap.ic_item_dir else R.mipmap.ic_format_pdf
            }
        }

    /**
     * Returns the path of the first .jpg or .png entry, in listFiles order and ignoring case; a
     * plain file, or a directory with no such entry, gives null.
     */
    fun getFirstPic(): String? {
        return if (file.isDirectory) {
            file.listFiles()?.find {
                it.name.endsWith(".jpg", true) || it.name.endsWith(".png", true)
            }?.absolutePath
        } else {
            null
        }

    }

    /**
     * Counts every entry of a directory, subfolders included; a plain file, or a listing that
     * returns null, gives 0.
     */
    fun getFileCount(): Int {
        return if (file.isDirectory) {
            file.list()?.size ?: 0
        } else {
            0
        }
    }

    companion object {
        private var weakReference: WeakReference<SimpleDateFormat>? = null
        val simpleDateFormat: SimpleDateFormat
            get() {
                var simpleDateFormat: SimpleDateFormat? =
                    weakReference?.get()

                // 如果弱引用中没有，那么就重新创建对象
                if (simpleDateFormat == null) {
                    simpleDateFormat =
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
                    weakReference = WeakReference(simpleDateFormat)
                }
                return simpleDateFormat
            }
    }
}
