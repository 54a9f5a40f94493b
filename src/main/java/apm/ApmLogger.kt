package apm

import logging.Logger
import xcrash.ILogger

/**
 * The crash monitor's logger: xCrash's ILogger on the app's logging.Logger facade (so it reaches the file log).
 */
class ApmLogger : ILogger {
    override fun v(tag: String?, msg: String?) = Logger.tag(tag).v(msg)
    override fun v(tag: String?, msg: String?, t: Throwable?) = Logger.tag(tag).log(android.util.Log.VERBOSE, t, msg)
    override fun d(tag: String?, msg: String?) = Logger.tag(tag).d(msg)
    override fun d(tag: String?, msg: String?, t: Throwable?) = Logger.tag(tag).d(t, msg)
    override fun i(tag: String?, msg: String?) = Logger.tag(tag).i(msg)
    override fun i(tag: String?, msg: String?, t: Throwable?) = Logger.tag(tag).i(t, msg)
    override fun w(tag: String?, msg: String?) = Logger.tag(tag).w(msg)
    override fun w(tag: String?, msg: String?, t: Throwable?) = Logger.tag(tag).w(t, msg)
    override fun e(tag: String?, msg: String?) = Logger.tag(tag).e(msg)
    override fun e(tag: String?, msg: String?, t: Throwable?) = Logger.tag(tag).e(t, msg)

    fun log(msg: String) = Logger.tag("CfApm").i(msg)

    companion object {
        private val instance = ApmLogger()

        @JvmStatic
        fun get(): ApmLogger = instance
    }
}
