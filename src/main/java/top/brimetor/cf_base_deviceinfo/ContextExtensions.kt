/*
 * Context extensions used for device info: the Android ID, the package's own info, a channel
 * suffix, the window manager and the window bounds. getAndroidId and getChannelSuffix catch every
 * throwable and return the default or an empty string. The other functions let exceptions
 * propagate.
 */
package top.brimetor.cf_base_deviceinfo

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import com.bytedance.hume.readapk.HumeSDK
import com.kwai.monitor.payload.TurboHelper

/**
 * Returns default when the setting is null, when it equals the fixed constant below, or when the
 * lookup throws.
 */
fun Context.getAndroidId(default: String): String {
    return try {
        (Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: default)
            .takeIf { "9774d56d682e549c" != it } ?: default
    } catch (e: Throwable) {
        default
    }
}

fun Context.getOwnPackageInfo(): PackageInfo {
    return packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
}

/**
 * A non-blank SDK channel gets a "-" prefix; for example, "ks_a" with TurboHelper returning "abc"
 * gives "-abc". "ks" is checked first.
 */
fun Context.getChannelSuffix(appChannelId: String): String {
    return try {
        when {
            "ks" in appChannelId -> TurboHelper.getChannel(this).takeIf { !it.isNullOrBlank() }?.let { "-$it" }
                ?: ""
            "douyin" in appChannelId -> HumeSDK.getChannel(this).takeIf { !it.isNullOrBlank() }?.let { "-$it" } ?: ""
            else -> ""
        }
    } catch (e: Throwable) {
        ""
    }
}

fun Context.getWindowManager(): WindowManager {
    return getSystemService(Context.WINDOW_SERVICE) as WindowManager
}

/**
 * API 30 and above use the maximum window bounds, while older versions build a Rect at 0,0 from
 * the default display's metrics.
 */
fun Context.getWindowBounds(): Rect {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowMetrics = getWindowManager().maximumWindowMetrics
        windowMetrics.bounds
    } else {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        getWindowManager().defaultDisplay.getMetrics(metrics)
        Rect(0, 0, metrics.widthPixels, metrics.heightPixels)
    }
}
