/*
 * AndroidX Startup initializer with no dependencies that sets up crash monitoring. In the main
 * process it first tracks an app_start event. Unless manifest meta-data switches monitoring off,
 * it builds a CrashEnv and passes it to CrashMonitor. Java crash, native crash and ANR callbacks
 * log through the CrashEnv logger, while uncaught exceptions go to ApmCrashReporter.
 */
package top.brimetor.cf_apm

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.startup.Initializer
import app.apm.ApmCrashReporter
import app.process.ProcessUtils
import apm.CrashMonitor
import top.brimetor.cf_apm.crash.CrashEnv
import top.brimetor.cf_base_analysis.tech.EventTracker

class CfApmInitializer: Initializer<Unit> {
    override fun create(context: Context) {
        initApm(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

    private fun reportJavaCrash(message: String, emergency: String) {
        CrashEnv.getLogger().log("Java crash occurred: $message, Emergency: $emergency")
    }

    private fun reportUncaughtException(context: Context, t: Thread, e: Throwable) {
        ApmCrashReporter.reportJavaException(context, t, e)
    }

    private fun reportNativeCrash(nativeCrash: String, emergency: String) {
        CrashEnv.getLogger().log("Native crash occurred: $nativeCrash, Emergency: $emergency")
    }

    private fun reportAnr(anr: String, emergency: String) {
        CrashEnv.getLogger().log("ANR occurred: $anr, Emergency: $emergency")
    }


    fun initApm(context: Context) {
        if (ProcessUtils.isMainProcess(context)){
            // The event is tracked before the switch is checked, so it is sent even when
            // monitoring is disabled.
            EventTracker.track("app_start")
        }
        val applicationInfo: ApplicationInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // 检查全局开关：如果禁用，直接返回，不进行任何监控初始化
        val enableAutoInitCrash: Boolean = applicationInfo.metaData?.getBoolean("top.brimetor.cf_apm.ENABLE_AUTO_INIT", true) ?: true
        if (!enableAutoInitCrash) return
        // 自定义构建
        val crashEnv =  CrashEnv.Builder().apply {
            onJavaCrash(::reportJavaCrash)
            onUncaughtException { t, e -> reportUncaughtException(context, t!!, e!!) }
            onNativeCrash(::reportNativeCrash)
            onAnr(::reportAnr)
        }

        CrashMonitor.initialize(context, crashEnv)
    }
}
