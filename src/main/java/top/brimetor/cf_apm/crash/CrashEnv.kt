/*
 * setContext stores the application context for getContext, or the given context when that is
 * null. The logger and the tombstone folder are looked up fresh on each call. Builder only
 * collects callbacks.
 */
package top.brimetor.cf_apm.crash

import android.content.Context
import apm.ApmLogger
import xcrash.XCrash

/**
 * What crash monitoring runs with: the app context, the logger, xCrash's tombstone folder, and (Builder) the four
 * callbacks CrashMonitor.initialize installs.
 */
object CrashEnv {
    /**
     * Volatile so a context set on one thread is seen by others; it stays null until setContext
     * runs.
     */
    @Volatile
    private var context: Context? = null

    @JvmStatic
    fun getLogger(): ApmLogger = ApmLogger.get()

    @JvmStatic
    fun getContext(): Context? = context

    @JvmStatic
    fun getTombstoneDir(): String? = XCrash.getLogDir()

    internal fun setContext(context: Context) {
        this.context = context.applicationContext ?: context
    }

    class Builder {
        internal var javaCrash: ((String, String) -> Unit)? = null
        internal var uncaughtException: ((Thread?, Throwable?) -> Unit)? = null
        internal var nativeCrash: ((String, String) -> Unit)? = null
        internal var anr: ((String, String) -> Unit)? = null

        /**
         * Each setter returns the builder for chaining; calling one again replaces the earlier
         * callback.
         */
        fun onJavaCrash(callback: (String, String) -> Unit) = apply { javaCrash = callback }
        fun onUncaughtException(callback: (Thread?, Throwable?) -> Unit) = apply { uncaughtException = callback }
        fun onNativeCrash(callback: (String, String) -> Unit) = apply { nativeCrash = callback }
        fun onAnr(callback: (String, String) -> Unit) = apply { anr = callback }
    }
}
