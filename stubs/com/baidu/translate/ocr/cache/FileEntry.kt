// Stand-in for the Baidu picture-translation client's FileEntry (not served), used by BaseOcrCache.
package com.baidu.translate.ocr.cache

import java.io.File

class FileEntry(val file: File, val mimeType: String?, val name: String?)
