/*
 * Shows pairs of before and after pictures, one pair per page, in a swipeable pager with a page
 * counter, and lets the user save them. The companion start puts the list of path pairs into the
 * intent, and onCreate reads it back through picData. onCreate then sets the counter, the page
 * listener and the adapter, and finally wires the save button. On each page, the first path is
 * decoded as the before image and the second as the after image. When the screen finishes,
 * onDestroy deletes the file at every second path.
 */
package com.ixravo.processingdoc.ui.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dylanc.longan.intentExtras
import com.dylanc.longan.toast
import com.dylanc.longan.topActivity
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.file.ImageListToFileHelper
import com.ixravo.processingdoc.ui.view.MEnhanceShowImageView
import com.telnolin.myutils.loadingdialog.ILoadingDialog
import com.telnolin.myutils.loadingdialog.LoadingDialogManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PicRepairResultActivity : AppCompatActivity(R.layout.activity_pic_repair_result) {

    companion object {

        private const val PIC_DATA = "pic_data"

        /**
         * Launches from whatever activity is on top, with each pair read as a before path and an
         * after path by instantiateItem.
         */
        fun start(
            list: List<Pair<String, String>>,
        ) {
            val bundle = bundleOf(PIC_DATA to list)
            topActivity.startActivity(
                Intent(topActivity, PicRepairResultActivity::class.java).putExtras(bundle)
            )
        }
    }

    /**
     * Built on first use, which is the first save tap, so a screen that is never saved creates no
     * dialog.
     */
    private val loadingDialog: ILoadingDialog by lazy {
        LoadingDialogManager.createLoadingDialog().create(this)
    }

    private val picData: List<Pair<String, String>>? by intentExtras(PIC_DATA)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no extra, onCreate stops right after super, so neither the pager adapter nor the
        // save listener is set up.
        val list: List<Pair<String, String>> = picData ?: return

        // Starts on the first page, so three pairs show 1/3 before any swipe.
        findViewById<TextView>(R.id.repair_page_txt).text =
            StringBuilder("1/").append(list.size).toString()
        findViewById<ViewPager>(R.id.repair_view_pager).apply {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {

                }

                // Positions count from zero, so position 2 of three pairs shows 3/3.
                override fun onPageSelected(position: Int) {
                    findViewById<TextView>(R.id.repair_page_txt).text =
                        StringBuilder().append(position + 1).append("/").append(list.size)
                            .toString()
                }

                override fun onPageScrollStateChanged(state: Int) {

                }
            })
        }

        findViewById<ViewPager>(R.id.repair_view_pager).adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return list.size
            }

            // Both images are decoded at full size on the main thread whenever a page is created.
            // The view is added to the container and then returned as the page key, which
            // isViewFromObject compares against.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val item = list[position]
                val view = LayoutInflater.from(container.context)
                    .inflate(R.layout.item_pic_repair_result, container, false)
                container.addView(view)
                val imageView = view.findViewById<MEnhanceShowImageView>(R.id.repair_img)
                val beforeBitmap = BitmapFactory.decodeFile(item.first)
                val afterBitmap = BitmapFactory.decodeFile(item.second)
                imageView.setBitmap(beforeBitmap, afterBitmap)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                (`object` as? View)?.let { container.removeView(it) }
            }

            // The key from instantiateItem is the page view itself, so an equality check against
            // the view is enough.
            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }
        }

        initListener()
    }

    private fun initListener() {
        findViewById<TextView>(R.id.save_action).setOnClickListener {
            // The coroutine is tied to the activity lifecycle. Only the save runs on the IO
            // dispatcher, while showing and dismissing the dialog and the toast stay on the main
            // thread.
            lifecycleScope.launch {
                loadingDialog.show()
                withContext(Dispatchers.IO) {
                    // Reads picData again rather than the local list, so a missing extra saves an
                    // empty list.
                    ImageListToFileHelper.saveRepairResult(picData ?: emptyList())
                }
                loadingDialog.dismiss()
                toast("保存成功")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The deletes run on the main thread once the screen is left; a configuration change keeps
        // the results for the recreated screen.
        if (isFinishing) picData?.forEach {
            File(it.second).delete()
        }
    }
}
