// Stand-in for the Baidu OCR Android SDK (not served): recognition is handed on to Debian's
// tesseract-ocr; there is no licence server, so the token is granted when tesseract is present.
// Listeners are called on a worker thread, as the SDK does.
package com.baidu.ocr.sdk

import android.content.Context
import android.graphics.Rect
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.BankCardParams
import com.baidu.ocr.sdk.model.BankCardResult
import com.baidu.ocr.sdk.model.GeneralBasicParams
import com.baidu.ocr.sdk.model.GeneralResult
import com.baidu.ocr.sdk.model.WordSimple
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlin.concurrent.thread

interface OnResultListener<T> {
    fun onResult(result: T?)
    fun onError(error: OCRError?)
}

class OCR private constructor() {
    fun initAccessToken(listener: OnResultListener<AccessToken>, context: Context) = work(listener) {
        Tesseract.binary ?: throw FileNotFoundException("tesseract not found")
        AccessToken()
    }

    fun recognizeGeneralBasic(params: GeneralBasicParams, listener: OnResultListener<GeneralResult>) =
        work(listener) { GeneralResult(Tesseract.text(params.imageFile!!).map { WordSimple(it) }) }

    fun recognizeBankCard(params: BankCardParams, listener: OnResultListener<BankCardResult>) = work(listener) {
        val number = Tesseract.text(params.imageFile!!).firstNotNullOfOrNull {
            Regex("(?<!\\d)\\d{16,19}(?!\\d)").find(it.replace(Regex("\\s"), ""))?.value
        }
        BankCardResult(number ?: throw IOException("no card number found"))
    }

    private fun <T> work(listener: OnResultListener<T>, block: () -> T) {
        thread {
            val r = runCatching(block)
            val e = r.exceptionOrNull()
            // Every failure gets code 1; the SDK's codes tell failures apart.
            if (e == null) listener.onResult(r.getOrNull()) else listener.onError(OCRError(1, e.message))
        }
    }

    companion object {
        private val instance = OCR()

        @JvmStatic
        fun getInstance(context: Context) = instance
    }
}

/** Runs tesseract (found on PATH); also used by the picture-translation stand-in. */
internal object Tesseract {
    val binary: File?
        get() = System.getenv("PATH").orEmpty().split(File.pathSeparator)
            .map { File(it, "tesseract") }.firstOrNull { it.canExecute() }

    private val lang by lazy {
        if (run("--list-langs").lines().any { it.trim() == "chi_sim" }) "chi_sim+eng" else "eng"
    }

    private fun run(vararg args: String): String {
        val p = ProcessBuilder(listOf(binary?.path ?: "tesseract") + args)
            .redirectError(File("/dev/null")).start()
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor() != 0) throw IOException("tesseract failed: ${p.exitValue()}")
        return out
    }

    fun text(image: File) = run(image.path, "stdout", "-l", lang).lines().filter { it.isNotBlank() }

    /** Lines with their boxes, from the TSV output (words grouped by page, block, paragraph, line). */
    fun lines(image: File): List<Pair<String, Rect>> =
        run(image.path, "stdout", "-l", lang, "tsv").lines().map { it.split('\t') }
            .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
            .groupBy { it.subList(1, 5) }.values.map { words ->
                val rect = Rect()
                val text = StringBuilder()
                for (c in words) {
                    val (l, t, w, h) = c.subList(6, 10).map { it.toInt() }
                    rect.union(l, t, l + w, t + h)
                    // CJK words join without a space.
                    if (text.isNotEmpty() && (text.last() < '\u2E80' || c[11][0] < '\u2E80')) text.append(' ')
                    text.append(c[11].trim())
                }
                text.toString() to rect
            }
}
