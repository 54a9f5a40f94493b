package install

import android.content.Context
import android.content.pm.PackageManager

/** Whether the Alipay app is installed on the device. */
object AlipayInstallChecker {
    fun isInstalled(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}
