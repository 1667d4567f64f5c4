package com.norritra.feedback

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import com.telnolin.myutils.show.toast

/**
 * Feedback screen: sends the text and the phone through SendViewModel. No image uploader exists,
 * so no images are sent.
 */
class SendFeedbackActivity : AppCompatActivity(R.layout.activity_send_feedback) {
    private val viewModel by lazy { ViewModelProvider(this)[SendViewModel::class.java] }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = findViewById<EditText>(R.id.inputText)
        input.doAfterTextChanged {
            findViewById<TextView>(R.id.textCount).text = "${it?.length ?: 0}/200"
        }
        findViewById<TextView>(R.id.sendFeedback).setOnClickListener { v ->
            val content = input.text.toString().trim()
            if (content.isEmpty()) {
                toast("请输入反馈内容")
                return@setOnClickListener
            }
            v.isEnabled = false
            viewModel.send(content, findViewById<EditText>(R.id.callText).text.toString(), listOf(), {
                toast("提交成功")
                finish()
            }, {
                v.isEnabled = true
                toast(it)
            })
        }
    }
}
