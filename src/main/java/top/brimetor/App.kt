/*
 * Application subclass that starts the Koin container in attachBaseContext, registering
 * VendorPushProvider also under the PrivacyInitiator type, then runs app initialization for the
 * current process in onCreate. The companion keeps the App instance and a cached process name. The
 * name is looked up by trying the Android P API first, then reflection on ActivityThread, then
 * /proc cmdline, and finally the package name. getApp only works once attachBaseContext has
 * assigned the instance.
 */
package top.brimetor

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import app.koin2.startKoin
import app.lifecycle.ActivityStackLogger
import appinit.AppInitializer
import com.brimetor.cf_base_plugin_interface.AbsApp
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import logging.Logger
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.KoinApplication
import org.koin.dsl.bind
import org.koin.dsl.module
import top.brimetor.base.privacy.PrivacyInitiator
import top.brimetor.push.service.VendorPushProvider

open class App : AbsApp() {

    companion object {

        /**
         * lateinit, so calling getApp before attachBaseContext assigns it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: App

        fun getApp(): App = instance

        // 表示当前所在进程名
        private var processName: String? = null
        fun getProcessName() = processName
        fun setProcessName(processName: String?) {
            Companion.processName = processName
        }

        fun getProcessNameValue() = getCurrentProcessName()

        /**
         * True when the resolved name equals the package name, which is the default name of an
         * app's main process.
         */
        fun isMainProcess() = getProcessNameValue() == getApp().packageName

        fun getCurrentProcessName(): String {
            val cachedProcessName = getProcessName()
            // Once a name is cached it is returned without another lookup.
            if (cachedProcessName != null) return cachedProcessName

            val processName =
                runCatching {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        //最便捷
                        Application.getProcessName()
                    } else {
                        val activityThreadClazz = Class.forName(
                            "android.app.ActivityThread",
                            false,
                            Application::class.java.classLoader
                        )
                        val currentActivityThread =
                            activityThreadClazz.getDeclaredMethod("currentActivityThread")
                                .invoke(null)
                        activityThreadClazz.getDeclaredMethod("getProcessName")
                            .invoke(currentActivityThread)?.toString()
                    }
                }.getOrNull()

            // A null result from the platform or reflection paths falls through to cmdline and
            // then to the package name, and whichever name wins is cached.
            return (processName ?: readProcessCmdline() ?: getApp().packageName).also {
                setProcessName(it)
            }

        }

        /**
         * Reads bytes until the first NUL, where the process name ends in cmdline. ISO-8859-1 maps
         * each byte to one char, so the bytes "a.b:c\0..." give "a.b:c".
         */
        fun readProcessCmdline(): String {
            val pid = Process.myPid()
            val reader = BufferedReader(
                InputStreamReader(FileInputStream("/proc/$pid/cmdline"), "iso-8859-1")
            )
            reader.use {
                val chars = StringBuilder()
                while (true) {
                    val byte = reader.read()
                    // read returns -1 at end of file and 0 at the NUL terminator, and both end the
                    // loop.
                    if (byte <= 0) break
                    chars.append(byte.toChar())
                }
                return chars.toString()
            }
        }

    }


    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // instance is assigned only after startKoin returns, so code that runs while Koin starts
        // cannot use getApp.
        startKoin {
            configureKoin(this@App, this@startKoin)
        }
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        // The first resolution of the process name also fills the companion cache.
        AppInitializer.init(this, getProcessNameValue())
        registerActivityLifecycleCallbacks(ActivityStackLogger())
        Logger.tag("CFBase").info("进程初始化创建了~")
    }

    private fun configureKoin(app: App, koinApplication: KoinApplication) {
        koinApplication.androidLogger()
        koinApplication.androidContext(app)
        // single gives one shared VendorPushProvider, which is resolvable both as itself and as
        // PrivacyInitiator.
        koinApplication.modules(module { single { VendorPushProvider() } bind PrivacyInitiator::class })
    }

    override fun onAppInit() {
        super.onAppInit()
    }
}
