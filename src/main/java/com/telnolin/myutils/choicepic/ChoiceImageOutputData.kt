/*
 * Pairs the original request with the resulting image file, which is null when no image was
 * obtained.
 */
package com.telnolin.myutils.choicepic

import java.io.File

class ChoiceImageOutputData<D>(
    val inputData:ChoiceImageInputData<D>,
    val file:File?
)
