/*
 * Walks the first-run path under Robolectric, building each screen from the intent the previous
 * one started. The path ends by drawing the home window into a bitmap saved as a PNG file.
 */
package com.ixravo.processingdoc

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.ixravo.processingdoc.ui.activity.GuideActivity
import com.ixravo.processingdoc.ui.activity.HomeActivity
import com.ixravo.processingdoc.ui.activity.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start, as the README runs it: launcher, guide, home; prints each screen's texts and
 * writes target/home.png.
 */
class AppStartTest : AppTest() {

    @Test
    fun launcherLeadsThroughGuideToHomeWithFourTabs() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        println("Splash: " + visibleTexts(splash))
        // GuideActivity must have been started by the time idle(1000) returns.
        idle(1000)
        val toGuide = shadowOf(splash).nextStartedActivity
        assertEquals(GuideActivity::class.java.name, toGuide.component!!.className)

        val guide = Robolectric.buildActivity(GuideActivity::class.java, toGuide).setup().get()
        val pager = guide.findViewById<ViewPager2>(R.id.guideImage)
        // Three guide pages, each left by its nextPage button. Several pages can hold such a view,
        // so the one that is shown is clicked.
        repeat(3) {
            idle()
            println("Guide page ${pager.currentItem + 1}: " + visibleTexts(guide))
            views(pager).filterIsInstance<TextView>().first { it.id == R.id.nextPage && it.isShown }.performClick()
        }
        // The third click leaves the guide and starts HomeActivity.
        val toHome = shadowOf(guide).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, toHome.component!!.className)

        val home = Robolectric.buildActivity(HomeActivity::class.java, toHome).setup().get()
        idle()
        val tabs = home.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(4, tabs.tabCount)
        println("Home: " + visibleTexts(home))
        // The decor view is drawn into an ARGB bitmap of its laid-out size. That bitmap is written
        // as PNG under target, and the folder is created first.
        val root = home.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        File("target").mkdirs()
        File("target/home.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
