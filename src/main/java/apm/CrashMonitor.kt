package apm

import android.content.Context
import app.apm.ApmCrashReporter
import org.koin.core.context.loadKoinModules
import org.koin.dsl.bind
import org.koin.dsl.module
import top.brimetor.cf_apm.crash.CrashEnv
import top.brimetor.cf_apm.crash.TombstoneListProvider
import top.brimetor.cf_base_log.ListProvider
import xcrash.XCrash

/**
 * Starts crash monitoring: xCrash (Java crashes, and native crashes and ANRs where its native library loads) with the
 * env's callbacks, the env's uncaught-exception callback ahead of the handlers installed before, the tombstone list
 * for log uploads, and the report of native crashes left by earlier runs.
 */
object CrashMonitor {
    @JvmStatic
    var startTime: Long = 0L

    @Volatile
    private var env: CrashEnv.Builder? = null
    private var previous: Thread.UncaughtExceptionHandler? = null
    private var installed = false

    private val handler = Thread.UncaughtExceptionHandler { t, e ->
        try {
            env?.uncaughtException?.invoke(t, e)
        } catch (failure: Throwable) {
            ApmLogger.get().e("CrashMonitor", "uncaught exception callback failed", failure)
        } finally {
            previous?.uncaughtException(t, e)
        }
    }

    fun initialize(context: Context, env: CrashEnv.Builder) {
        startTime = System.currentTimeMillis()
        CrashEnv.setContext(context)
        this.env = env
        // Keep rethrow on: with no previous handler to hand to, xCrash would end the process itself.
        XCrash.init(context, XCrash.InitParameters()
            .setLogger(ApmLogger.get())
            .setJavaRethrow(true)
            .setJavaCallback { logPath, emergency -> env.javaCrash?.invoke(logPath.orEmpty(), emergency.orEmpty()) }
            .setNativeCallback { logPath, emergency -> env.nativeCrash?.invoke(logPath.orEmpty(), emergency.orEmpty()) }
            .setAnrCallback { logPath, emergency -> env.anr?.invoke(logPath.orEmpty(), emergency.orEmpty()) })
        if (!installed) { // once per process: the handler reads the newest env
            installed = true
            previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        loadKoinModules(module { single { TombstoneListProvider() } bind ListProvider::class })
        val appContext = CrashEnv.getContext()!!
        Thread({ ApmCrashReporter.reportNativeCrashes(appContext) }, "apm-native-crashes").start()
    }
}
