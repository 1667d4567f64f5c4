/*
 * Wraps the Baidu OCR SDK in a singleton. init stores the Application, requests an access token
 * once and reports success or failure through a LiveData that callers watch via observeInit.
 * textRecognize turns the SDK's callback into a suspend call and joins the recognized lines into
 * one text inside a ResponseBean. init must run before any recognition call, because those calls
 * read the lateinit context, which throws if it is still unset.
 */
package com.norritra.baiduocr

import android.app.Application
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.BankCardParams
import com.baidu.ocr.sdk.model.BankCardResult
import com.baidu.ocr.sdk.model.GeneralBasicParams
import com.baidu.ocr.sdk.model.GeneralResult
import com.norritra.baiduocr.bean.OCRTextResult
import com.telnolin.myutils.bean.ResponseBean
import com.telnolin.myutils.show.iLog
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

object OCRManager {
    lateinit var context: Application
        private set

    /**
     * Written in init and in the error callback, so Volatile makes each write visible to readers
     * on other threads.
     */
    @Volatile
    private var isInit = false
    /**
     * Uses postValue so results can come from any thread. LiveData keeps the last value, so an
     * observer added after the token request finishes still receives it.
     */
    private val initResult = MutableLiveData<Boolean>()

    /**
     * Updates are delivered only while the owner is active and stop once it is destroyed.
     */
    fun observeInit(owner: LifecycleOwner, observer: Observer<Boolean>) {
        initResult.observe(owner, observer)
    }

    fun init(context: Application) {
        if (isInit) {
            iLog("ocr 已经初始化过了")
            return
        }
        // Set before the token request returns, so calls made meanwhile do not ask again; a failed
        // request clears it, so a later call retries.
        isInit = true
        this.context = context
        OCR.getInstance(context).initAccessToken(object : OnResultListener<AccessToken> {
            override fun onResult(result: AccessToken?) {
                iLog("ORC初始化成功")
                initResult.postValue(true)
            }

            override fun onError(error: OCRError?) {
                iLog("ORC初始化失败")
                isInit = false
                initResult.postValue(false)
            }
        }, context)
    }

    /**
     * Every callback path calls resume exactly once; resuming a second time would throw.
     */
    suspend fun textRecognize(filePath: String) = suspendCoroutine<ResponseBean<OCRTextResult>> {
        val params = GeneralBasicParams().apply {
            imageFile = File(filePath)
        }
        OCR.getInstance(context).recognizeGeneralBasic(params, object : OnResultListener<GeneralResult> {
            override fun onResult(result: GeneralResult?) {
                // A null result becomes an error bean rather than an exception, so callers only
                // ever check the bean.
                if (result == null) {
                    it.resume(ResponseBean.error("数据为空"))
                    return
                }
                val data = OCRTextResult().apply {
                    words_result_num = result.wordsResultNumber
                    val builder = StringBuilder()
                    // A null word list leaves the text empty. Otherwise each line is followed by a
                    // newline: lines "A" and "B" give "A\nB\n".
                    result.wordList?.let {
                        for (simpleWord in it) {
                            builder.append(simpleWord.words).append("\n")
                        }
                    }
                    text = builder.toString()
                }
                it.resume(ResponseBean.okData(data))
            }

            override fun onError(error: OCRError?) {
                // The error may be null, in which case the message reads "code:null,msg:null".
                it.resume(ResponseBean.error("识别失败:code:${error?.errorCode},msg:${error?.message}"))
            }

        })
    }

    fun bank(filePath: String) {
        val params = BankCardParams().apply {
            imageFile = File(filePath)
        }
        OCR.getInstance(context).recognizeBankCard(params, object : OnResultListener<BankCardResult> {
            override fun onResult(result: BankCardResult?) {

            }

            override fun onError(error: OCRError?) {
            }

        })
    }
}
