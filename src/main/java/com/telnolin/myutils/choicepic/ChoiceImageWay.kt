package com.telnolin.myutils.choicepic

enum class ChoiceImageWay {
    takePic, album
}
