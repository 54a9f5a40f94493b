/*
 * A request stores the permission and the channel result in pending and opens the app's settings
 * page under REQUEST_CODE. onActivityResult later answers that stored result with the grant state
 * read through the saved application context. Only one request may be open; another gets "busy"
 * until the return arrives, so the host must pass its activity results to onActivityResult.
 */
package permission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * `permission:*` on fplugin.base/channel. `permission:check` {permission} answers whether it is granted;
 * `permission:request` {permission} opens the app's settings page and answers the granted state when the user
 * comes back from it.
 */
class PermissionPlugin {
    companion object {
        val instance = PermissionPlugin()
        /**
         * Marks the settings launch so onActivityResult can tell its own return from others.
         */
        private const val REQUEST_CODE = 0x5045
    }

    private var pending: Pair<String, MethodChannel.Result>? = null
    private var context: Context? = null

    fun handleMethodCall(activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        if (activity == null) return result.error("activity not found", "activity not found", "没有Activity对象")
        // Missing, non-map or non-string arguments give null here and lead to an invalid_argument
        // error.
        val permission = (call.arguments as? Map<*, *>)?.get("permission") as? String
        when (call.method) {
            "permission:check" -> when (permission) {
                null -> badArgument(result)
                else -> result.success(isGranted(activity, permission))
            }

            "permission:request" -> when {
                permission == null -> badArgument(result)
                pending != null -> result.error("busy", "a permission request is already open", null)
                else -> {
                    pending = permission to result
                    context = activity.applicationContext
                    val settings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
                    activity.startActivityForResult(settings, REQUEST_CODE)
                }
            }

            else -> result.notImplemented()
        }
    }

    /** True only for this plug-in's own request. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_CODE) return false
        // Our request code with nothing pending is still reported as handled, and no one is
        // answered.
        val (permission, result) = pending ?: return true
        pending = null
        // resultCode and data are ignored; the answer is the current grant state, or false when no
        // context was saved.
        result.success(context?.let { isGranted(it, permission) } ?: false)
        return true
    }

    private fun badArgument(result: MethodChannel.Result) =
        result.error("invalid_argument", "expects {\"permission\": String}", null)

    private fun isGranted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
