package com.norritra.doc

/**
 * Result of one conversion: [links] are the result files on the conversion service; an
 * incomplete result is one the service is still working on.
 */
class DocConvertResult(
    private val success: Boolean,
    val message: String?,
    val links: List<String> = emptyList(),
    private val completed: Boolean = true,
) {
    constructor(bean: WPSResultBean) : this(bean.isSuccess, bean.messageText, bean.links, bean.isCompleted)

    fun isSuccess() = success

    fun isCompleted() = completed
}
