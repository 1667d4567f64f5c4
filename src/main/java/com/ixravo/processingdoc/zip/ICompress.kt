package com.ixravo.processingdoc.zip

import java.io.File

/**
 * Results arrive through resultCall rather than a return value; a null password means no
 * encryption or decryption.
 */
interface ICompress {
    /**
     * 是否支持加密压缩
     */
    fun isSupportEncrypt(): Boolean

    /**
     * 生成文件 [outputZipPath]，把 [files] 里面打包进 [outputZipPath]
     * @param password 当传入此值时，对压缩包进行加密压缩
     */
    fun compress(files: List<File>, outputZipPath: String, password: String?, resultCall: (ResultBean) -> Unit)

    /**
     * 解压文件，解压 [inputZipPath] 到文件路径 [outputFilePath]
     * @param password 当传入此值时，对压缩包进行解密
     */
    fun extract(inputZipPath: String, outputFilePath: String, password: String?, resultCall: (ResultBean) -> Unit)

}
