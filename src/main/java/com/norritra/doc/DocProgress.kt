/*
 * Names each stage of a document conversion as a progress fraction between 0 and 1, paired with a
 * Chinese status text. Fixed stages are singletons whose progress is the baseProgress passed to
 * the constructor. Polling is a class that carries the query count and derives its fraction from
 * it.
 */
package com.norritra.doc

/**
 * baseProgress holds a stage's fixed fraction, and each subclass decides whether its progress
 * reads it.
 */
sealed class DocProgress(
    val baseProgress: Float,
) {

    abstract val progress: Float

    abstract val des: String

    object UploadFile : DocProgress(0.05f) {
        /**
         * A fixed stage's fraction can be changed only through its constructor argument, because
         * this getter just returns it.
         */
        override val progress: Float
            get() = baseProgress
        override val des: String
            get() = "正在上传文件..."
    }

    object SubmitTask : DocProgress(0.35f) {
        override val progress: Float
            get() = baseProgress
        override val des: String
            get() = "正在提交任务..."
    }

    object SubmitTaskSuccess : DocProgress(0.45f) {
        override val progress: Float
            get() = baseProgress

        override val des: String
            get() = "正在查询结果..."
    }

    /**
     * Progress rises by 0.02 per query from 0.5 and is capped at 0.9. For example, count 10 gives
     * about 0.7, and from around count 20 the value stays at 0.9. The getter uses the literal 0.5
     * rather than baseProgress, though both hold the same value.
     */
    class PollingResult(val count: Int) : DocProgress(0.5f) {
        override val progress: Float
            get() = (0.5f + count * 0.02f).let {
                if (it >= 0.9f) 0.9f else it
            }

        override val des: String
            get() = "正在查询结果..."
    }

    object ConvertSuccess : DocProgress(0.8f) {
        override val progress: Float
            get() = baseProgress
        override val des: String
            get() = "转换成功"
    }

    /**
     * ConvertFail shares 0.8 with ConvertSuccess, so the bar shows the same fraction whichever
     * outcome arrives.
     */
    object ConvertFail : DocProgress(0.8f) {
        override val progress: Float
            get() = baseProgress
        override val des: String
            get() = "转换失败"
    }

    object DownloadFile : DocProgress(0.7f) {
        override val progress: Float
            get() = baseProgress
        override val des: String
            get() = "正在下载结果..."
    }
}
