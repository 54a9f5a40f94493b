package device

import android.provider.Settings
import top.brimetor.App

/** Developer-mode and USB-debug switches of the device (Settings.Global). */
object DeviceFlags {
    @JvmStatic
    fun isDevModeEnabled(): Boolean =
        Settings.Global.getInt(App.getApp().contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0

    @JvmStatic
    fun isUsbDebugEnabled(): Boolean =
        Settings.Global.getInt(App.getApp().contentResolver, Settings.Global.ADB_ENABLED, 0) != 0
}
