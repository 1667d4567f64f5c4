package com.norritra.pdf

import android.graphics.Bitmap
import com.telnolin.myutils.utils.MyUtils
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.File
import java.io.IOException

/** Opens the PDF at [path] (with a password if it has one) and renders its pages. */
class PdfFilePreview(private val path: String) {
    private var document: PDDocument? = null
    private var renderer: PDFRenderer? = null

    init {
        PDFBoxResourceLoader.init(MyUtils.application)
    }

    val numberOfPages: Int get() = document?.numberOfPages ?: 0

    /** True when the document opened; otherwise [onError] gets the reason. */
    fun openDocument(password: String, onError: (String) -> Unit): Boolean = try {
        val opened = PDDocument.load(File(path), password)
        document?.close()
        document = opened
        renderer = PDFRenderer(opened)
        true
    } catch (e: InvalidPasswordException) {
        onError("密码错误")
        false
    } catch (e: IOException) {
        onError(e.message ?: "打开PDF失败")
        false
    }

    /** The page at [index] as a bitmap, or null if it can't be rendered. Pages render one at a time. */
    @Synchronized
    fun getPage(index: Int): Bitmap? = try {
        renderer?.renderImage(index, 1.5f)
    } catch (e: IOException) {
        null
    }
}
