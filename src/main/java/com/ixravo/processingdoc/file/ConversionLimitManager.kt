/*
 * Enforces a per-feature daily usage quota kept in SPUtil preferences, along with limits on file
 * size and PDF page count. Each public quota call runs ensureDate first, so the counters are
 * cleared once the stored day differs from today. validate checks the quota first, then the file,
 * and returns an error message or null.
 */
package com.ixravo.processingdoc.file

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.telnolin.myutils.utils.SPUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ConversionLimitManager {

    private const val DAILY_LIMIT = 5
    private const val MAX_PDF_PAGES = 10
    private const val MAX_FILE_SIZE = 5L * 1024 * 1024 // 5MB
    private const val KEY_DATE = "conversion_limit_date"
    private const val KEY_PREFIX = "conversion_limit_"

    /**
     * Only the counters for these keys are cleared when the day changes.
     */
    private val allFeatureKeys = listOf(
        "pdf_to_doc", "doc_to_pdf",
        "pic_to_pdf", "pic_to_word", "pdf_to_pic",
        "ppt_to_pdf", "excel_to_pdf", "pdf_to_excel", "pic_to_excel"
    )

    /**
     * The pattern keeps only year, month and day, so any two calls on the same local calendar day
     * give equal strings.
     */
    private val dateFormat by lazy { SimpleDateFormat("yyyyMMdd", Locale.getDefault()) }

    /**
     * 检查并处理日期重置逻辑
     */
    private fun ensureDate() {
        val today = dateFormat.format(Date())
        val savedDate = SPUtil.getInstance().getString(KEY_DATE)
        // This is also true on first run, when no date is stored, so the counters are cleared and
        // today is recorded.
        if (savedDate != today) {
            allFeatureKeys.forEach { key ->
                SPUtil.getInstance().remove(KEY_PREFIX + key)
            }
            SPUtil.getInstance().putString(KEY_DATE, today)
        }
    }

    private fun getUsedCount(featureKey: String): Int {
        return SPUtil.getInstance().getInt(KEY_PREFIX + featureKey, 0)
    }

    /**
     * 检查指定功能是否可用
     */
    fun canUse(featureKey: String): Boolean {
        ensureDate()
        // With DAILY_LIMIT 5, counts 0 to 4 allow use; after the fifth recordUse the count is 5
        // and this returns false.
        return getUsedCount(featureKey) < DAILY_LIMIT
    }

    /**
     * 记录功能使用次数
     */
    fun recordUse(featureKey: String) {
        ensureDate()
        val current = SPUtil.getInstance().getInt(KEY_PREFIX + featureKey, 0)
        SPUtil.getInstance().putInt(KEY_PREFIX + featureKey, current + 1)
    }

    /**
     * 获取剩余可用次数
     */
    fun getRemaining(featureKey: String): Int {
        ensureDate()
        // maxOf keeps the result from going negative, so a count of 7 gives 0 rather than -2.
        return maxOf(0, DAILY_LIMIT - getUsedCount(featureKey))
    }

    /**
     * 验证文件是否合法（次数、大小、页数），返回 null 表示通过，否则返回错误提示
     */
    fun validate(file: File, featureKey: String): String? {
        if (!canUse(featureKey)) return "今日该功能次数已用完"
        if (file.length() > MAX_FILE_SIZE) return "文件超过5MB，请重新选择"
        // The page check applies only to names ending in .pdf, in any letter case.
        if (file.name.endsWith(".pdf", ignoreCase = true)) {
            val pages = getPdfPageCount(file)
            if (pages > MAX_PDF_PAGES) return "PDF页数超过${MAX_PDF_PAGES}页，请重新选择"
        }
        return null
    }

    /**
     * 仅验证文件大小
     */
    fun validateFileSize(file: File): String? {
        if (file.length() > MAX_FILE_SIZE) return "文件超过5MB，请重新选择"
        return null
    }

    private fun getPdfPageCount(file: File): Int {
        return try {
            PDDocument.load(file).use { doc -> doc.numberOfPages }
        } catch (e: Exception) {
            // A PDF that fails to load counts as 0 pages, so it passes the page check.
            0
        }
    }
}
