package com.norritra.pdf

import com.telnolin.myutils.utils.MyUtils
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.multipdf.PDFMergerUtility
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import java.io.InputStream
import java.io.OutputStream

/** PDF jobs on pdfbox-android (blocking). */
object PDFCreateManage {
    init {
        PDFBoxResourceLoader.init(MyUtils.application)
    }

    /** Writes the PDF from [input] to [output] encrypted (AES-128) so it opens only with [password]. */
    fun encryptPdf(input: InputStream, output: OutputStream, password: String) {
        PDDocument.load(input).use { document ->
            document.protect(StandardProtectionPolicy(password, password, AccessPermission()).apply { encryptionKeyLength = 128 })
            document.save(output)
        }
    }

    /** Writes the pages of the PDFs at [paths], in that order, to [outPath]. */
    fun mergePdf(paths: List<String>, outPath: String) {
        PDFMergerUtility().apply {
            paths.forEach { addSource(it) }
            destinationFileName = outPath
        }.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly())
    }
}
