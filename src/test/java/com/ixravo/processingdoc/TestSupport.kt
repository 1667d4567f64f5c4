package com.ixravo.processingdoc

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import com.dylanc.longan.LonganInitializer
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * Base of the app's tests: the host starts AppApplication from the manifest; this also starts
 * the manifest's Longan provider, which Robolectric does not create by itself.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @Before
    fun startProviders() {
        // Needed for every test, as the application alone does not start this provider.
        Robolectric.setupContentProvider(LonganInitializer::class.java)
        // Each test has new folders: FileProvider must not keep the roots of an earlier one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Moves the looper clock ahead by millis and runs what falls due. 0 runs only tasks already
     * due.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until the condition holds (work on other threads posts back to it). */
    fun waitUntil(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        // The timeout uses the wall clock, because idle() only moves Robolectric's clock.
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(10)
            // Gives real time to worker threads whose results post back to the looper.
            Thread.sleep(10)
        }
    }

    /** Texts of the shown TextViews (buttons included) of an activity, in layout order. */
    fun visibleTexts(activity: Activity): List<String> =
        views(activity.window.decorView).filterIsInstance<TextView>().filter { it.isShown && it.text.isNotBlank() }
            .map { it.text.toString() }

    /**
     * Depth-first, each parent before its children.
     */
    fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
}
