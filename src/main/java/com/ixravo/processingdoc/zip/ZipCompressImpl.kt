/*
 * Implements ICompress with zip4j, packing files and folders into a zip and unpacking one,
 * optionally with a password. Both methods run synchronously on the caller's thread and invoke the
 * callback once. They build a ResultBean either from a caught exception or from the ZipFile's
 * progress monitor after the work ends. AES-256 encryption applies only when a password is given.
 */
package com.ixravo.processingdoc.zip

import com.telnolin.myutils.show.iLog
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
import net.lingala.zip4j.progress.ProgressMonitor

class ZipCompressImpl : ICompress {
    override fun isSupportEncrypt(): Boolean {
        return true
    }

    override fun compress(
        files: List<File>,
        outputZipPath: String,
        password: String?,
        resultCall: (ResultBean) -> Unit,
    ) {
        val parameters = ZipParameters()
        // Encryption turns on only for a non-null password; the AES settings below take effect
        // only when isEncryptFiles is true.
        if (password != null) {
            parameters.isEncryptFiles = true
        }
        parameters.encryptionMethod = EncryptionMethod.AES
        parameters.aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256

        val zipFile = ZipFile(outputZipPath, password?.toCharArray())

        // Missing paths are skipped silently; a failure on one entry is printed and remembered, so
        // the rest still get added but the result is a failure.
        var failed = false
        files.forEach {
            if (!it.exists()) {
                return@forEach
            }
            try {
                // Entries that are neither a directory nor a regular file are passed over without
                // marking a failure.
                if (it.isDirectory) {
                    zipFile.addFolder(it, parameters)
                } else if (it.isFile) {
                    zipFile.addFile(it, parameters)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                failed = true
            }
        }

        // Success is read from the zip file's progress monitor after the last add, unless an
        // earlier entry failed.
        ResultBean().apply {
            isComplete = true
            // If the monitor reports none of the three checked results and nothing failed,
            // isSuccess stays false and msg stays empty, but the callback still fires.
            if (!failed && zipFile.progressMonitor.result == ProgressMonitor.Result.SUCCESS) {
                isSuccess = true
                msg = "压缩成功"
            } else if (failed || zipFile.progressMonitor.result == ProgressMonitor.Result.ERROR) {
                isSuccess = false
                msg = "压缩失败"
            } else if (zipFile.progressMonitor.result == ProgressMonitor.Result.CANCELLED) {
                isSuccess = false
                msg = "任务取消"
            }
            resultCall.invoke(this)
        }
    }

    override fun extract(
        inputZipPath: String,
        outputFilePath: String,
        password: String?,
        resultCall: (ResultBean) -> Unit,
    ) {
        // Exceptions other than ZipException are not caught here, so they reach the caller without
        // the callback being invoked.
        val result = ResultBean()
        val zipFile =
            try {
                val zipFile = ZipFile(inputZipPath, password?.toCharArray())
                zipFile.extractAll(outputFilePath)
                zipFile
            } catch (e: ZipException) {
                iLog(e.stackTraceToString())
                // A wrong password is recognised either by this exception type or by the message
                // text checked below. Both map to PASSWORD_ERROR, so callers can test
                // isPasswordError().
                if (e.type == ZipException.Type.WRONG_PASSWORD) {
                    result.isSuccess = false
                    result.msg = "密码错误"
                    result.errorCode = ResultBean.PASSWORD_ERROR
                } else {
                    // zip4j may report a wrong password only through the exception message
                    var pass = arrayOf(
                        "empty or null password provided for AES decryption",
                        "Wrong Password",
                        "Wrong Password!"
                    ).any {
                        e.message?.contains(it) == true
                    }
                    if (pass) {
                        result.isSuccess = false
                        result.msg = "密码错误"
                        result.errorCode = ResultBean.PASSWORD_ERROR
                    } else {
                        // FILE_NOT_FOUND and every other type both become UNKNOWN_ERROR, differing
                        // only in the fallback message used when the exception carries none.
                        if (e.type == ZipException.Type.FILE_NOT_FOUND) {
                            result.isSuccess = false
                            result.msg = e.message ?: "找不到文件"
                            result.errorCode = ResultBean.UNKNOWN_ERROR
                        } else {
                            result.isSuccess = false
                            result.msg = e.message ?: "未知错误"
                            result.errorCode = ResultBean.UNKNOWN_ERROR
                        }
                    }
                }
                // On each failure path isComplete is left false, and the early return skips the
                // progress-monitor check below.
                resultCall.invoke(result)
                return
            }

        result.isComplete = true
        // Reaching here means extractAll returned without throwing, so the monitor's result
        // decides success, using the same messages as compress.
        if (zipFile.progressMonitor.result == ProgressMonitor.Result.SUCCESS) {
            result.isSuccess = true
            result.msg = "压缩成功"
        } else if (zipFile.progressMonitor.result == ProgressMonitor.Result.ERROR) {
            result.isSuccess = false
            result.msg = "压缩失败"
        } else if (zipFile.progressMonitor.result == ProgressMonitor.Result.CANCELLED) {
            result.isSuccess = false
            result.msg = "任务取消"
        }
        resultCall.invoke(result)
    }
}
