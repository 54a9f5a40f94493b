/*
 * Sets the app-icon badge count through a launcher-specific channel chosen by device brand.
 * setBadge asks detectBrand for the brand, then calls one brand setter. The Honor, Huawei and Oppo
 * setters pass a Bundle to a launcher content provider with ContentResolver.call, and the Vivo
 * setter sends a broadcast Intent. Each setter catches and logs its own exceptions, so a missing
 * provider or a rejected call never reaches the caller.
 */
package app.badge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import java.util.Locale
import logging.Logger
import top.brimetor.push.utils.AndroidBrand

internal object BadgeUtils {
    /**
     * 设置角标数字
     */
    fun setBadge(context: Context, count: Int) {
        // Brands that map to UNKNOWN fall to the else branch, so setBadge does nothing for them.
        val brand = detectBrand()
        when(brand){
            AndroidBrand.HONOR -> setHonorBadge(context, count)
            AndroidBrand.HUAWEI -> setHuaweiBadge(context, count)
            AndroidBrand.XIAOMI -> setXiaomiBadge(context, count)
            AndroidBrand.VIVO -> setVivoBadge(context, count)
            AndroidBrand.OPPO -> setOppoBadge(context, count)
            else -> {}
        }
    }

    /**
     * 检验品牌
     */
    fun detectBrand(): AndroidBrand {
        val rawBrand = Build.BRAND
        // Lowercasing with Locale.ROOT makes matching independent of the device locale, so "HONOR"
        // becomes "honor" and maps to HONOR. Sub-brands share their parent's channel: "redmi" maps
        // to XIAOMI, "iqoo" to VIVO, and "realme" and "oneplus" to OPPO.
        val brand = rawBrand.lowercase(Locale.ROOT)
        return when (brand) {
            "huawei" -> AndroidBrand.HUAWEI
            "honor" -> AndroidBrand.HONOR
            "xiaomi", "redmi" -> AndroidBrand.XIAOMI
            "vivo", "iqoo" -> AndroidBrand.VIVO
            "oppo", "realme", "oneplus" -> AndroidBrand.OPPO
            else -> AndroidBrand.UNKNOWN
        }
    }

    fun setXiaomiBadge(context: Context, count: Int) {
    }

    fun setHonorBadge(context: Context, count: Int) {
        try {
            val extra = Bundle().apply {
                putString("package", context.packageName)
                // The class is always the package name plus ".MainActivity", so package
                // "com.example.app" sends "com.example.app.MainActivity".
                putString("class", "${context.packageName}.MainActivity")
                putInt("badgenumber", count)
            }
            // This authority differs from the Huawei one only in its launcher package; the Bundle
            // keys and the "change_badge" method are the same.
            context.contentResolver.call(
                Uri.parse("content://com.hihonor.android.launcher.settings/badge/"),
                "change_badge", null, extra
            )
        } catch (e: Exception) {
            Logger.tag("BadgeUtils").error("设置荣耀marker错误:${e.message}")
        }
    }

    fun setHuaweiBadge(context: Context, count: Int) {
        try {
            val bundle = Bundle().apply {
                putString("package", context.packageName)
                putString("class", "${context.packageName}.MainActivity")
                putInt("badgenumber", count)
            }
            context.contentResolver.call(
                Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                "change_badge", null, bundle
            )
        } catch (e: Exception) {
            Logger.tag("BadgeUtils").error("设置华为marker错误:${e.message}")
        }
    }

    fun setOppoBadge(context: Context, count: Int) {
        try {
            val extra = Bundle().apply {
                // The Oppo provider takes its own "app_"-prefixed keys and the method
                // "setAppBadgeCount", unlike the Honor and Huawei bundles.
                putString("app_packageName", context.packageName)
                putString("app_className", "${context.packageName}.MainActivity")
                putInt("app_badgeCount", count)
            }
            context.contentResolver.call(
                Uri.parse("content://com.android.badge/badge"),
                "setAppBadgeCount", null, extra
            )
        } catch (e: Exception) {
            Logger.tag("BadgeUtils").error("设置oppo marker错误:${e.message}")
        }
    }

    fun setVivoBadge(context: Context, count: Int) {
        try {
            val intent = Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM").apply {
                putExtra("packageName", context.packageName)
                putExtra("className", "${context.packageName}.MainActivity")
                putExtra("notificationNum", count)
            }
            // A broadcast returns no result, so only an exception thrown by sendBroadcast itself
            // reaches the log.
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Logger.tag("BadgeUtils").error("设置vivo marker错误:${e.message}")
        }
    }
}
