/*
 * Converts documents by submitting a job to a remote service and then polling for its outcome,
 * reporting each stage to an optional progress callback. PDF and picture inputs go through
 * DocHandle, whose response must carry a task id, which pollingQuery hands to
 * DocPollingResult.getResult. Word, PowerPoint and Excel inputs go through wpsConvert instead,
 * which builds its own task id, submits through WPSDocHandle and polls with getWpsResult. Both
 * paths emit the same order of events: SubmitTask, SubmitTaskSuccess, PollingResult(1), further
 * PollingResult values from the poller, then ConvertSuccess or ConvertFail. Every public method
 * suspends until polling ends or submission fails, so callers must run it inside a coroutine.
 */
package com.norritra.doc

import java.io.File
import kotlinx.coroutines.delay

/**
 * Holds no fields of its own; each call carries its own task id and callback.
 */
object DocHelper {

    /**
     * PDF转word
     *
     * @param file 要转的文件
     * @param progressMsg 转换回调
     */
    suspend fun pdfToWord(
        file: File, progressMsg: ((DocProgress) -> Unit)? = null
    ): DocConvertResult {
        // Emitted before the upload, so a caller sees SubmitTask even when submission then fails,
        // and on those failure branches no ConvertFail follows.
        progressMsg?.invoke(DocProgress.SubmitTask)
        // May return null; the safe calls below send a null body to the last branch.
        val responseBody = DocHandle.pdfToWord(file)
        // A present task id wins over any error code, so only bodies without an id reach the
        // size-limit and message checks.
        return if (responseBody?.data?.id != null) {
            pollingQuery(responseBody.data.id, progressMsg)
        } else if (responseBody?.code == "DocSizeLimitError") {
            DocConvertResult(false, "文档超出大小限制")
        } else {
            // Falls back to the fixed transfer-failure text when the body is null or carries no
            // message.
            DocConvertResult(false, responseBody?.message ?: "任务传输失败")
        }
    }

    /**
     * PDF转Excel
     *
     * @param file 要转的文件
     * @param progressMsg 转换回调
     */
    suspend fun pdfToExcel(
        file: File, progressMsg: ((DocProgress) -> Unit)? = null
    ): DocConvertResult {
        progressMsg?.invoke(DocProgress.SubmitTask)
        val responseBody = DocHandle.pdfToExcel(file)
        return if (responseBody?.data?.id != null) {
            pollingQuery(responseBody.data.id, progressMsg)
        } else if (responseBody?.code == "DocSizeLimitError") {
            DocConvertResult(false, "文档超出大小限制")
        } else {
            DocConvertResult(false, responseBody?.message ?: "任务传输失败")
        }
    }

    /**
     * PDF转图片
     *
     * @param file 要转的文件
     * @param progressMsg 转换回调
     */
    suspend fun pdfToPic(
        file: File, progressMsg: ((DocProgress) -> Unit)? = null
    ): DocConvertResult {
        progressMsg?.invoke(DocProgress.SubmitTask)
        val responseBody = DocHandle.pdfToPic(file)
        return if (responseBody?.data?.id != null) {
            pollingQuery(responseBody.data.id, progressMsg)
        } else if (responseBody?.code == "DocSizeLimitError") {
            DocConvertResult(false, "文档超出大小限制")
        } else {
            DocConvertResult(false, responseBody?.message ?: "任务传输失败")
        }
    }

    /**
     * Word转PDF
     *
     * @param url 文件http链接
     * @param userId 用户id
     * @param progressMsg 转换回调
     */
    suspend fun wordToPdf(
        url: String, userId: String, progressMsg: ((DocProgress) -> Unit)? = null
    ): DocConvertResult {
        val bean = wpsConvert(url, userId, "pdf", progressMsg)
        // Wraps the poller's bean in DocConvertResult, so the WPS-backed methods return the same
        // type as the DocHandle-backed ones.
        return DocConvertResult(bean)
    }

    /**
     * 图片转Word
     *
     * @param urls 图片链接
     * @param progressMsg 转换回调
     */
    suspend fun picToWord(
        urls: List<String>, progressMsg: ((DocProgress) -> Unit)? = null
    ): DocConvertResult {
        // Pictures are passed as a list of links; the branches below follow the same rules as
        // pdfToWord.
        progressMsg?.invoke(DocProgress.SubmitTask)
        val responseBody = DocHandle.picToWord(urls)
        return if (responseBody?.data?.id != null) {
            pollingQuery(responseBody.data.id, progressMsg)
        } else if (responseBody?.code == "DocSizeLimitError") {
            DocConvertResult(false, "文档超出大小限制")
        } else {
            DocConvertResult(false, responseBody?.message ?: "任务传输失败")
        }
    }

    /**
     * 图片转Excel
     *
     * @param list 图片链接
     * @param progressMsg 转换回调
     */
    suspend fun picToExcel(
        list: List<String>, progressMsg: ((DocProgress) -> Unit)? = null
    ): DocConvertResult {
        progressMsg?.invoke(DocProgress.SubmitTask)
        val responseBody = DocHandle.picToExcel(list)
        return if (responseBody?.data?.id != null) {
            pollingQuery(responseBody.data.id, progressMsg)
        } else if (responseBody?.code == "DocSizeLimitError") {
            DocConvertResult(false, "文档超出大小限制")
        } else {
            DocConvertResult(false, responseBody?.message ?: "任务传输失败")
        }
    }

    /**
     * 图片转PDF
     *
     * @param list 图片链接
     * @param progressMsg 转换回调
     */
    suspend fun picToPdf(
        list: List<String>, progressMsg: ((DocProgress) -> Unit)? = null
    ): DocConvertResult {
        progressMsg?.invoke(DocProgress.SubmitTask)
        val responseBody = DocHandle.picToPdf(list)
        return if (responseBody?.data?.id != null) {
            pollingQuery(responseBody.data.id, progressMsg)
        } else if (responseBody?.code == "DocSizeLimitError") {
            DocConvertResult(false, "文档超出大小限制")
        } else {
            DocConvertResult(false, responseBody?.message ?: "任务传输失败")
        }
    }

    /**
     * ppt转图片
     *
     * @param url 文件http链接
     * @param userId 用户id
     * @param progressMsg 转换回调
     */
    suspend fun pptToPic(
        url: String, userId: String, progressMsg: ((DocProgress) -> Unit)? = null
    ): DocConvertResult {
        val bean = wpsConvert(url, userId, "jpg", progressMsg)
        return DocConvertResult(bean)
    }

    /**
     * ppt转PDF
     *
     * @param url 文件http链接
     * @param userId 用户id
     * @param progressMsg 转换回调
     */
    suspend fun pptToPdf(
        url: String, userId: String, progressMsg: ((DocProgress) -> Unit)? = null
    ): DocConvertResult {
        val bean = wpsConvert(url, userId, "pdf", progressMsg)
        return DocConvertResult(bean)
    }

    /**
     * Excel转PDF
     *
     * @param url 文件http链接
     * @param userId 用户id
     * @param progressMsg 转换回调
     */
    suspend fun excelToPdf(
        url: String, userId: String, progressMsg: ((DocProgress) -> Unit)? = null
    ): DocConvertResult {
        val bean = wpsConvert(url, userId, "pdf", progressMsg)
        return DocConvertResult(bean)
    }

    /**
     * 开始轮询查询
     *
     * @param submitTaskId 提交任务id
     * @param progressMsg 转换回调
     */
    private suspend fun pollingQuery(
        submitTaskId: String, progressMsg: ((DocProgress) -> Unit)?
    ): DocConvertResult {
        progressMsg?.invoke(DocProgress.SubmitTaskSuccess)
        // Short pause between the success notice and the first polling report; delay suspends the
        // coroutine rather than blocking the thread.
        delay(100)
        // Reports step 1 before the poller starts, and the poller's own callbacks supply the later
        // values through it.
        progressMsg?.invoke(DocProgress.PollingResult(1))
        val result = DocPollingResult(submitTaskId).getResult {
            progressMsg?.invoke(DocProgress.PollingResult(it))
        }
        // The outcome only decides which final event is emitted; the result itself is returned
        // unchanged either way.
        if (result.isSuccess()) {
            progressMsg?.invoke(DocProgress.ConvertSuccess)
        } else {
            progressMsg?.invoke(DocProgress.ConvertFail)
        }
        return result
    }

    /**
     * 查询金山办公查询结果
     *
     * @param url 文件http链接
     * @param userId 用户id
     * @param targetType 要转的格式
     * @param progressMsg 转换回调
     */
    private suspend fun wpsConvert(
        url: String,
        userId: String,
        targetType: String,
        progressMsg: ((DocProgress) -> Unit)?
    ): WPSResultBean {
        progressMsg?.invoke(DocProgress.SubmitTask)
        //自定义任务Id
        val taskId = "${userId}_${System.currentTimeMillis() / 1000}"
        // Nothing is read back from this call; polling uses the locally built taskId.
        WPSDocHandle.docConvert(url, taskId, targetType)
        progressMsg?.invoke(DocProgress.SubmitTaskSuccess)
        delay(100)
        progressMsg?.invoke(DocProgress.PollingResult(1))
        val result = DocPollingResult(taskId).getWpsResult {
            progressMsg?.invoke(DocProgress.PollingResult(it))
        }
        // Here isSuccess is a property of WPSResultBean, unlike the isSuccess() call on
        // DocConvertResult in pollingQuery.
        if (result.isSuccess) {
            progressMsg?.invoke(DocProgress.ConvertSuccess)
        } else {
            progressMsg?.invoke(DocProgress.ConvertFail)
        }
        return result
    }

    /**
     * 查询金山办公图片转文档查询结果
     *
     * @param urls 文件http链接
     * @param userId 用户id
     * @param fileName 转换后文档名称
     * @param progressMsg 转换回调
     */
    private suspend fun wpsConvert(
        urls: List<String>,
        userId: String,
        fileName: String,
        progressMsg: ((DocProgress) -> Unit)?
    ): WPSResultBean {
        progressMsg?.invoke(DocProgress.SubmitTask)
        //自定义任务Id
        val taskId = "${userId}_${System.currentTimeMillis() / 1000}"
        // Same flow as the single-file overload, except that it submits picture links and a target
        // file name through WPSDocHandle.picConvert.
        WPSDocHandle.picConvert(urls, taskId, fileName)
        progressMsg?.invoke(DocProgress.SubmitTaskSuccess)

        delay(100)

        progressMsg?.invoke(DocProgress.PollingResult(1))
        val result = DocPollingResult(taskId).getWpsResult {
            progressMsg?.invoke(DocProgress.PollingResult(it))
        }

        if (result.isSuccess) {
            progressMsg?.invoke(DocProgress.ConvertSuccess)
        } else {
            progressMsg?.invoke(DocProgress.ConvertFail)
        }

        return result
    }
}
