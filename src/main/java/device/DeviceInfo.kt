package device

import android.content.Context
import android.os.Build

/**
 * Device facts for crash reports.
 */
object DeviceInfo {
    /** The build identifier of the system the app runs on (Build.FINGERPRINT). */
    fun getBuildInfo(context: Context): String? = Build.FINGERPRINT
}
