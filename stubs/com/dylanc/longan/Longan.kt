// Stand-in for Longan (com.dylanc.longan, not served): the top-activity, intent-extra, start, toast and share helpers the app calls.
package com.dylanc.longan

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.core.os.bundleOf

private val activities = mutableListOf<Activity>()

/** The last resumed activity still alive; tracked by [LonganInitializer]. */
val topActivity: Activity
    get() = checkNotNull(activities.lastOrNull()) { "No activity tracked: LonganInitializer not created" }

/** Declared in the manifest so activities are tracked from the start (Longan's own initializer). */
class LonganInitializer : ContentProvider() {
    override fun onCreate(): Boolean {
        (context!!.applicationContext as Application).registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                activities += activity
            }

            override fun onActivityResumed(activity: Activity) {
                activities.remove(activity)
                activities += activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                activities.remove(activity)
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}

@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T> Activity.intentExtras(name: String): Lazy<T?> = lazy { intent.extras?.get(name) as T? }

@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T> Activity.intentExtras(name: String, default: T): Lazy<T> = lazy { intent.extras?.get(name) as T? ?: default }

@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T> Activity.safeIntentExtras(name: String): Lazy<T> =
    lazy { checkNotNull(intent.extras?.get(name) as T?) { "No intent extra \"$name\"" } }

inline fun <reified T : Activity> startActivity(vararg pairs: Pair<String, Any?>) = topActivity.startActivity<T>(*pairs)

inline fun <reified T : Activity> Context.startActivity(vararg pairs: Pair<String, Any?>) =
    startActivity(Intent(this, T::class.java).putExtras(bundleOf(*pairs)))

fun Context.toast(text: CharSequence?) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

fun shareText(content: String) =
    share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, content), null)

fun shareFile(uri: Uri, title: String?) = share(
    Intent(Intent.ACTION_SEND).setType(topActivity.contentResolver.getType(uri) ?: "*/*")
        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), title
)

private fun share(intent: Intent, title: String?) = topActivity.startActivity(Intent.createChooser(intent, title))
