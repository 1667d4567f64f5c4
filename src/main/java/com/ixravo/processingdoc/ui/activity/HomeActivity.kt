/*
 * Sets up the main screen as a four-page ViewPager2 linked to a TabLayout, where each tab shows a
 * custom icon-and-title view. Page count and tab labels come from tabRes, and fragments supplies
 * pages by the same index, so both lists must match in length and order.
 */
package com.ixravo.processingdoc.ui.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.ixravo.processingdoc.R
import com.ixravo.processingdoc.ui.fragment.DocConvertResultFragment
import com.ixravo.processingdoc.ui.fragment.HomeFragment
import com.ixravo.processingdoc.ui.fragment.MyFragment
import com.ixravo.processingdoc.ui.fragment.ToolFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.gyf.immersionbar.ImmersionBar

class HomeActivity : AppCompatActivity(R.layout.activity_home) {
    /**
     * A getter, not a stored list: each access builds four new fragments, so position 2 yields a
     * fresh ToolFragment.
     */
    private val fragments get() = listOf(HomeFragment(), DocConvertResultFragment(), ToolFragment(), MyFragment())
    private val tabRes by lazy { listOf(
        Pair("首页", R.drawable.selector_tab_home),
        Pair("文档", R.drawable.selector_tab_doc),
        Pair("工具", R.drawable.selector_tab_tools),
        Pair("我的", R.drawable.selector_tab_my)
    ) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this)
            .statusBarColor(android.R.color.transparent)
            .statusBarDarkFont(true)
            .init()

        // The page count is taken from tabRes, so adding a tab without a matching fragment would
        // make createFragment index past the list.
        findViewById<ViewPager2>(R.id.viewPager).adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabRes.size
            override fun createFragment(position: Int) = fragments[position]
        }
        // The adapter must be set before attach(), which then calls this lambda once per page.
        TabLayoutMediator(findViewById(R.id.tabLayout), findViewById(R.id.viewPager)) { tab, position ->
            val tabView = LayoutInflater.from(findViewById<TabLayout>(R.id.tabLayout).context)
                .inflate(R.layout.item_tab_home, findViewById<TabLayout>(R.id.tabLayout), false)
            tab.customView = tabView

            tabView.findViewById<ImageView>(R.id.tabItemIcon).setImageResource(tabRes[position].second)
            tabView.findViewById<TextView>(R.id.tabItemTitle).text = tabRes[position].first
        }.attach()
    }
}
