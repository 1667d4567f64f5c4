// Stand-in for XXPermissions (com.hjq.permissions, not served): the permission check and request the app calls, through the platform.
package com.hjq.permissions

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

object Permission {
    const val CAMERA = "android.permission.CAMERA"
    const val MANAGE_EXTERNAL_STORAGE = "android.permission.MANAGE_EXTERNAL_STORAGE"
}

/**
 * Only onGranted exists here; the XXPermissions callback also has onDenied, which it calls with
 * the refused permissions, so in this stub a request where nothing is granted calls nothing back.
 */
fun interface OnPermissionCallback {
    fun onGranted(permissions: MutableList<String>, all: Boolean)
}

class XXPermissions private constructor(private val context: Context) {
    private val permissions = mutableListOf<String>()

    fun permission(permissions: List<String>) = apply { this.permissions += permissions }

    /** Asks for what is missing (all-files access through its settings page), then reports what is granted. */
    fun request(callback: OnPermissionCallback) {
        // Throws ClassCastException unless the context is a ComponentActivity, unlike
        // XXPermissions, which works from any Activity context.
        val activity = context as ComponentActivity
        val done = {
            val granted = permissions.filterTo(mutableListOf()) { isGranted(activity, it) }
            if (granted.isNotEmpty()) callback.onGranted(granted, granted.size == permissions.size)
        }
        val runtime = permissions.flatMap(::platform).filterNot { it == Permission.MANAGE_EXTERNAL_STORAGE || isGranted(activity, it) }
        val requestRuntime = {
            if (runtime.isEmpty()) done()
            else activity.launch(ActivityResultContracts.RequestMultiplePermissions(), runtime.toTypedArray(), done)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Permission.MANAGE_EXTERNAL_STORAGE in permissions && !Environment.isExternalStorageManager()) {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.packageName))
            activity.launch(ActivityResultContracts.StartActivityForResult(), intent, requestRuntime)
        } else {
            requestRuntime()
        }
    }

    companion object {
        private var requestCount = 0

        @JvmStatic
        fun with(context: Context) = XXPermissions(context)

        @JvmStatic
        fun isGranted(context: Context, permission: String): Boolean =
            if (permission == Permission.MANAGE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
            else platform(permission).all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

        @JvmStatic
        fun isGranted(context: Context, permissions: List<String>) = permissions.all { isGranted(context, it) }

        /** Before API 30 all-files access means the two storage permissions. */
        private fun platform(permission: String) =
            if (permission == Permission.MANAGE_EXTERNAL_STORAGE && Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            else listOf(permission)

        private fun <I, O> ComponentActivity.launch(contract: ActivityResultContract<I, O>, input: I, onResult: () -> Unit) {
            lateinit var launcher: ActivityResultLauncher<I>
            launcher = activityResultRegistry.register("XXPermissions#${requestCount++}", contract) {
                launcher.unregister()
                onResult()
            }
            launcher.launch(input)
        }
    }
}
