/*
 * Confirms that a picture-to-document or scan job has finished. It previews the first picture,
 * sets the title, and shows a link naming where the result was saved, which routes the user to the
 * matching list screen. The companion start passes the title, the paths and the SaveLocation name
 * as intent extras, which the delegated properties read back.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.bumptech.glide.Glide
import com.dylanc.longan.intentExtras
import com.dylanc.longan.topActivity
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.ui.SaveLocation
import com.telnolin.myutils.action.ActionBar

class PicToDocCompleteActivity : AppCompatActivity(R.layout.activity_pic_to_doc_complete) {

    companion object {

        private const val TITLE_KEY = "title_k"
        private const val FILE_PATH_K = "file_path_k"
        private const val LIST_PIC_PATH_K = "list_pic_path_k"
        private const val SAVE_LOCATION = "save_location"

        /**
         * The location travels as its enum name string and is turned back into a SaveLocation by
         * the lazy location property.
         */
        fun start(title: String, filePath: String?, listPicPath: List<String>, location: SaveLocation) {
            val bundle = bundleOf(
                TITLE_KEY to title,
                FILE_PATH_K to filePath,
                LIST_PIC_PATH_K to listPicPath,
                SAVE_LOCATION to location.name
            )
            topActivity.startActivity(
                Intent(topActivity, PicToDocCompleteActivity::class.java).putExtras(bundle)
            )
        }
    }

    private val title: String? by intentExtras(TITLE_KEY)

    private val filePath: String? by intentExtras(FILE_PATH_K)
    private val listPicPath: List<String>? by intentExtras(LIST_PIC_PATH_K)

    private val saveLocation: String? by intentExtras(SAVE_LOCATION)

    private val location by lazy {
        // A missing extra falls back to PicToDoc. A string that names no SaveLocation constant
        // makes valueOf throw on first access, which happens in onCreate.
        SaveLocation.valueOf(saveLocation ?: SaveLocation.PicToDoc.name)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Loads only the first path. A null list passes null to Glide, while an empty list makes
        // first() throw, so start needs at least one picture path.
        Glide.with(this).load(listPicPath?.first()).into(findViewById<ImageView>(R.id.preview))
        findViewById<TextView>(R.id.gotoSee).text = "“${location.label}”查看"
        title?.let { findViewById<ActionBar>(R.id.myActionBar).setTitle(it) }
        findViewById<TextView>(R.id.gotIt).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.gotoSee).setOnClickListener {
            // Only PicToDoc and PicScan open a list screen. Any other location just closes this
            // screen, because finish runs in every case.
            when (location) {
                SaveLocation.PicToDoc -> {
                    startActivity(Intent(this, DocConvertListActivity::class.java))
                }
                SaveLocation.PicScan -> {
                    startActivity(Intent(this, FileScanListActivity::class.java))
                }
                else -> {}
            }
            finish()
        }
    }
}
