/*
 * Requests runtime permissions through one shared instance and reports to a callback. It reports
 * at once if every permission is already granted, and otherwise when the activity forwards the
 * result for request code 3000. Only one pending callback is held, so a second request before the
 * answer replaces the first.
 */
package apk.install

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * 运行时权限申请：已授权时直接回调，否则申请并在结果返回时回调。
 */
class PermissionHelper private constructor() {
    private var callback: PermissionCallback? = null

    fun requestPermissions(activity: Activity, permissions: Array<String>, callback: PermissionCallback) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            callback.onGranted()
            return
        }
        this.callback = callback
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
    }

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        val pending = callback ?: return
        // Cleared before calling back, so a repeated result cannot fire it twice.
        callback = null
        // An empty result counts as a denial.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            pending.onGranted()
        } else {
            pending.onDenied()
        }
    }

    interface PermissionCallback {
        fun onGranted()
        fun onDenied()
    }

    companion object {
        private const val REQUEST_CODE = 3000
        private val instance = PermissionHelper()

        fun getInstance() = instance
    }
}
