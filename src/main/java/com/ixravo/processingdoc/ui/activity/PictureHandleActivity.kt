/*
 * Screen that only inflates the picture-handling layout through its constructor and adds no
 * behaviour of its own.
 */
package com.ixravo.processingdoc.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixravo.processingdoc.R

class PictureHandleActivity : AppCompatActivity(R.layout.activity_picture_handle) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
