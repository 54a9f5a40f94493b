/*
 * Androidx Startup initializer whose create passes the application context to LogBridge.init; it
 * declares no dependencies on other initializers.
 */
package top.brimetor.cf_base_log

import android.content.Context
import androidx.startup.Initializer

/** The initializer of TimberBridge. */
class TimberBridgeInitializer : Initializer<Unit> {
    fun initialize(context: Context) {
        val appCtx = context.applicationContext
        LogBridge.init(appCtx)
    }
    override fun create(context: Context) {
        initialize(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }
}
