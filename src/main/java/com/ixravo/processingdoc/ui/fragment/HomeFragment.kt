/*
 * Home tab screen with an auto-rotating image banner in a ViewPager, a row of tab indicators that
 * follows the banner, and a grid of feature tiles. onViewCreated wires the tile clicks through
 * initListener, installs the banner adapter and keeps the selected indicator in step with the
 * current page. onResume starts a coroutine that advances the banner every 3 seconds, and onPause
 * cancels it, so the loop runs only while the fragment is resumed. Each tile goes through
 * requestPermission, which launches a conversion or picture-source screen only once all of that
 * tile's permissions are granted.
 */
package com.ixravo.processingdoc.ui.fragment

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.file.Format
import com.ixravo.processingdoc.ui.activity.FileConvertActivity
import com.ixravo.processingdoc.ui.activity.OpeningMemberActivity
import com.ixravo.processingdoc.ui.activity.PictureSourceActivity
import com.hjq.permissions.XXPermissions
import com.telnolin.myutils.show.toast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 首页tab页
 */
class HomeFragment : Fragment(R.layout.fragment_home) {

    /**顶部banner的资源*/
    private val resList = arrayOf(
        R.mipmap.ic_home_top_banner, R.mipmap.ic_home_top_banner2
    )

    /**
     * initListener is called here rather than in onCreate because it reaches the views through
     * view!!, which is only non-null once the view has been created.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()

        //设置banner适配器
        view.findViewById<ViewPager>(R.id.viewPager).adapter = object : PagerAdapter() {
            // The page count comes from resList, so adding a drawable to that array adds a banner
            // page.
            override fun getCount(): Int {
                return resList.size
            }

            // instantiateItem returns the ImageView itself as the page key, so an equality check
            // between the view and the key is enough to match them.
            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view == obj
            }

            // Builds one full-size ImageView per page from resList[position] and adds it to the
            // container. Both the position 0 branch and the else branch open OpeningMemberActivity
            // when the image is tapped.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val imageView: ImageView = ImageView(container.context)
                imageView.setImageResource(resList[position])
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                when (position) {
                    0 -> {
                        imageView.setOnClickListener {
                            startActivity(Intent(context, OpeningMemberActivity::class.java))
                        }
                    }
                    else -> {
                        imageView.setOnClickListener {
                            startActivity(Intent(context, OpeningMemberActivity::class.java))
                        }
                    }
                }
                return imageView
            }

            // When the key is the View created in instantiateItem, it is removed directly.
            // Otherwise the page is removed by index, but only if that index is within the
            // container's child count.
            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                val view = item as? View
                if (view == null) {
                    if (container.childCount > position) {
                        container.removeViewAt(position)
                    }
                } else {
                    container.removeView(view)
                }
            }
        }

        //设置当前选中
        var currentSelectItem: View? = null
        // A local helper that keeps exactly one tab indicator selected: it clears the previous
        // one, marks the new one, and remembers it in currentSelectItem.
        fun itemClick(item: View) {
            currentSelectItem?.isSelected = false
            item.isSelected = true
            currentSelectItem = item
        }

        val tabList = view.findViewById<LinearLayoutCompat>(R.id.tabItemList)

        // The first indicator is marked at start so it matches page 0, which ViewPager shows by
        // default.
        tabList.getChildAt(0).also {
            itemClick(it)
        }
        view.findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Each page change, whether from a swipe or from the auto-loop, highlights the
            // indicator child at the same index as the page.
            override fun onPageSelected(position: Int) {
                itemClick(tabList.getChildAt(position))
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

        })
    }

    /**自动循环banner的协程*/
    private var loopBanner: Job? = null

    /**
     * The loop starts from the current item, so a resumed fragment continues from the page it was
     * showing. With two pages: from index 0, index becomes 1 and the pager animates to it; from
     * index 1, index becomes 2 % 2 = 0 and the pager jumps back.
     */
    override fun onResume() {
        super.onResume()
        //3秒后切换banner
        this.loopBanner = lifecycleScope.launch {
            var index = view!!.findViewById<ViewPager>(R.id.viewPager).currentItem
            while (true) {
                // delay is where cancellation takes effect, so cancelling the job in onPause stops
                // the loop at this point.
                delay(3000)
                index++
                index %= resList.size

                // Wrapping back to page 0 is done without smooth scroll, so the pager jumps
                // instead of animating backwards across every page. All other steps animate.
                if (index == 0) view!!.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(index, false)
                else view!!.findViewById<ViewPager>(R.id.viewPager).setCurrentItem(index)
            }
        }
    }

    /**
     * Cancelling here, together with the relaunch in onResume, means at most one loop job runs at
     * a time.
     */
    override fun onPause() {
        super.onPause()
        this.loopBanner?.cancel()
    }

    /**
     * 设置监听往
     */
    private fun initListener() {
        //设置监听
        view!!.findViewById<LinearLayoutCompat>(R.id.pdf2Word).setOnClickListener {
            // Each tile follows the same pattern: a permission list, a message shown in the
            // dialog, and an action that runs only after the permissions are granted.
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                ), "PDF转Word功能需要使用到存储权限访问PDF文件,是否允许应用申请手机存储权限？"
            ) {
                // Opens the converter with the source format first and the target format second.
                // No context is passed at this call site.
                FileConvertActivity.startActivity(Format.pdf, Format.doc)
            }

        }

        view!!.findViewById<LinearLayoutCompat>(R.id.word2Pdf).setOnClickListener {
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                ), "Word转PDF功能需要使用到存储权限访问PDF文件,是否允许应用申请手机存储权限？"
            ) {
                FileConvertActivity.startActivity(Format.doc, Format.pdf)
            }
        }

        view!!.findViewById<LinearLayoutCompat>(R.id.pic2Pdf).setOnClickListener {
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA,
                ), "图片转PDF功能需要使用到相机拍摄照片，并需要使用到存储权限保存照片,是否允许应用申请手机存储权限和相机权限？"
            ) {
                // Tiles that need photos ask for CAMERA as well as storage, and open
                // PictureSourceActivity with a Tab value that selects its mode.
                startActivity(PictureSourceActivity.getIntent(requireContext(), PictureSourceActivity.Tab.picToPDF))
            }


        }

        view!!.findViewById<LinearLayoutCompat>(R.id.pic2Word).setOnClickListener {
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA,
                ), "图片转Word功能需要使用到相机拍摄照片，并需要使用到存储权限保存照片,是否允许应用申请手机存储权限和相机权限？"
            ) {
                startActivity(PictureSourceActivity.getIntent(requireContext(), PictureSourceActivity.Tab.picToWord))
            }
        }

        view!!.findViewById<LinearLayoutCompat>(R.id.pdf2Pic).setOnClickListener {
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                ), "PDF转图片功能需要使用到存储权限访问PDF文件,是否允许应用申请手机存储权限？"
            ) {
                FileConvertActivity.startActivity(Format.pdf, Format.pic)
            }
        }

        view!!.findViewById<LinearLayoutCompat>(R.id.ppt2Pdf).setOnClickListener {
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                ), "PPT转PDF功能需要使用到存储权限访问PDF文件,是否允许应用申请手机存储权限？"
            ) {
                FileConvertActivity.startActivity(Format.ppt, Format.pdf)
            }
        }

        view!!.findViewById<LinearLayoutCompat>(R.id.xlsToPdf).setOnClickListener {
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                ), "表格转PDF功能需要使用到存储权限访问PDF文件,是否允许应用申请手机存储权限？"
            ) {
                FileConvertActivity.startActivity(Format.excel, Format.pdf)
            }
        }

        view!!.findViewById<LinearLayoutCompat>(R.id.pdf2Ppt).setOnClickListener {
            toast("不支持PDF转PPT")
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                ), "PDF转PPT功能需要使用到存储权限访问PDF文件,是否允许应用申请手机存储权限？"
            ) {
                FileConvertActivity.startActivity(Format.pdf, Format.ppt)
            }
        }

        view!!.findViewById<LinearLayoutCompat>(R.id.pdf2Xls).setOnClickListener {
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                ), "PDF转Excel功能需要使用到存储权限访问PDF文件,是否允许应用申请手机存储权限？"
            ) {
                FileConvertActivity.startActivity(Format.pdf, Format.excel)
            }
        }

        // Photo translation reuses PictureSourceActivity and differs only in the Tab passed to it.
        view!!.findViewById<LinearLayoutCompat>(R.id.takeTranslate).setOnClickListener {
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA
                ), "拍照翻译功能需要使用到相机拍摄照片，并需要使用到存储权限保存照片,是否允许应用申请手机存储权限和相机权限？"
            ) {
                startActivity(
                    PictureSourceActivity.getIntent(
                        requireContext(), PictureSourceActivity.Tab.takeTranslate
                    )
                )
            }
        }

        // Text recognition from a photo takes the same path, with Tab.takeGetText.
        view!!.findViewById<LinearLayoutCompat>(R.id.takeGetText).setOnClickListener {
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA
                ), "拍图识字功能需要使用到相机拍摄照片，并需要使用到存储权限保存照片,是否允许应用申请手机存储权限和相机权限？"
            ) {
                startActivity(
                    PictureSourceActivity.getIntent(
                        requireContext(), PictureSourceActivity.Tab.takeGetText
                    )
                )
            }
        }

        // Document scanning takes the same path, with Tab.scanDoc.
        view!!.findViewById<LinearLayoutCompat>(R.id.scanDoc).setOnClickListener {
            this.requestPermission(
                listOf(
                    android.Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                    android.Manifest.permission.CAMERA,
                ), "文件扫描功能需要使用到相机拍摄照片，并需要使用到存储权限保存照片，是否允许应用申请手机存储权限和相机权限？"
            ) {
                startActivity(
                    PictureSourceActivity.getIntent(
                        requireContext(), PictureSourceActivity.Tab.scanDoc
                    )
                )
            }
        }
    }

    /**
     * If XXPermissions reports that every permission in perm is already granted, action runs at
     * once. Otherwise a dialog shows msg, and only the allow button starts the system request.
     * action runs only when all is true, so a partial grant, a denial or the deny button leaves
     * the user on this screen with nothing launched.
     */
    private fun requestPermission(perm: List<String>, msg: String, action: () -> Unit) {
        //请求存储权限
        if (XXPermissions.isGranted(requireContext(), perm)) {
            //有权限
            action()
        } else {
            AlertDialog.Builder(requireContext()).setTitle("申请权限").setMessage(msg).setPositiveButton("允许") { _, _ ->
                //申请权限
                XXPermissions.with(requireContext()).permission(perm).request { permissions: MutableList<String>, all: Boolean ->
                    if (all) {
                        //有所有权限
                        action()
                    }
                }
            }.setNegativeButton("不允许") { _, _ ->

            }.show()
        }


    }
}
