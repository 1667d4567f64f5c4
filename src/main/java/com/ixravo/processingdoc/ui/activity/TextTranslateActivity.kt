/*
 * Translates text passed in by intent and shows the original beside the result. Callers launch it
 * through the companion start, and onCreate displays the text and requests a translation at once.
 * Each request clears the output, shows the loading dialog and appends the returned segments, and
 * both the success and failure paths dismiss the dialog. Picking a target language re-runs the
 * request, while the copy and save buttons read whatever the text views currently hold.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.os.bundleOf
import com.dylanc.longan.intentExtras
import com.dylanc.longan.toast
import com.dylanc.longan.topActivity
import com.norritra.baiduocr.translateapi.BaiduApi
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.bean.LanguageEnum
import com.ixravo.processingdoc.dialog.LanguageApiDialog
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager

class TextTranslateActivity : AppCompatActivity(R.layout.activity_text_translate) {
    companion object {
        private const val TEXT_KEY = "text_k"
        /**
         * Launches from whichever activity is on top, so the caller needs no Context; the text
         * travels under TEXT_KEY.
         */
        fun start(text: String) {
            val activity = topActivity
            activity.startActivity(
                Intent(activity, TextTranslateActivity::class.java).apply {
                    putExtras(bundleOf(TEXT_KEY to text))
                }
            )

        }
    }

    /**
     * Read from the launching intent's extras; it is null when the key is absent, which
     * translation checks first.
     */
    private val text by intentExtras<String>(TEXT_KEY)

    private val languageDialog by lazy {
        LanguageApiDialog(this)
    }

    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(
            this
        )
    }

    /**
     * The code of this value is sent with every request; the language dialog replaces it.
     */
    private var targetLanguage = LanguageEnum.ZH
    private var sourceLanguage = LanguageEnum.auto

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<TextView>(R.id.original_text).text = text

        initListener()
        translation()
    }

    fun translation() {
        // Guards the non-null assertion below; a missing extra ends here with a toast and no
        // loading dialog.
        if (text == null) {
            toast("文本为空")
            return
        }
        loadingDialog.show()
        // Cleared first because results are appended, so a repeat request would otherwise stack
        // onto the previous output.
        findViewById<TextView>(R.id.translate_text).text = ""
        // The source language is left at the API's default.
        BaiduApi.translation(
            text!!, to = targetLanguage.code,
            successCall = { original: Array<String>, translateText: Array<String> ->
                translateText.forEach {
                    // Each segment gets its own trailing newline, so segments "a" and "b" show as
                    // "a\nb\n".
                    findViewById<TextView>(R.id.translate_text).append(
                        "$it\n"
                    )
                }
                loadingDialog.dismiss()
            }
        ) {
            toast(it)
            loadingDialog.dismiss()
        }
    }

    private fun initListener() {
        findViewById<LinearLayoutCompat>(R.id.tagLanguage).setOnClickListener {
            languageDialog.show {
                targetLanguage = it
                findViewById<ImageView>(R.id.targetLanguageIcon).setImageResource(it.icon)
                findViewById<TextView>(R.id.targetLanguageText).text =
                    targetLanguage.countryName
                // Runs again at once so the output matches the newly chosen language.
                translation()
            }
        }
        findViewById<ImageView>(R.id.copyOri).setOnClickListener {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).apply {
                setPrimaryClip(
                    ClipData.newPlainText(
                        "原文",
                        findViewById<TextView>(R.id.original_text).text.toString()
                    )
                )
            }
            toast("复制成功")
        }
        findViewById<ImageView>(R.id.copyTag).setOnClickListener {
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).apply {
                setPrimaryClip(
                    ClipData.newPlainText(
                        "翻译",
                        findViewById<TextView>(R.id.translate_text).text.toString()
                    )
                )
            }
            toast("复制成功")
        }
        findViewById<TextView>(R.id.save_action).setOnClickListener {
            // 译文和识别的文字一样保存为txt，没有图片
            ImageListToFileHelper.saveTextRecognize(listOf(), findViewById<TextView>(R.id.translate_text).text.toString())
            toast("保存成功")
        }
    }
}
