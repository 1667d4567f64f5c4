/*
 * Request for an image source, with optional caller data that is passed back with the result.
 */
package com.telnolin.myutils.choicepic

class ChoiceImageInputData<I>(
    val way:ChoiceImageWay,
    val data:I?=null
)
