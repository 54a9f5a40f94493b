/*
 * Sets up logging and routes entries into it: plantTrees initializes CfBaseLogger, then plants a
 * LogTree and, for debug, a DebugTree, each only if the forest holds none yet, so repeated init
 * calls add no duplicates. logObject and logFromMap reduce strings and maps to logMessage, which
 * drops blank text and normalizes the tag.
 */
package top.brimetor.cf_base_log

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import logging.Logger

/**
 * 初始化 CfBaseLogger 并挂载 cflog 文件树与调试树，同时提供 JVM 侧的日志入口。
 */
object LogBridge {

    @JvmStatic
    fun init(context: Context) {
        plantTrees(context, isDebuggable(context))
    }

    @JvmStatic
    fun plantTrees(context: Context, isDebug: Boolean) {
        CfBaseLogger.init(context.applicationContext ?: context)
        if (Logger.forest.trees().none { it is LogTree }) {
            Logger.forest.plant(LogTree())
        }
        if (isDebug && Logger.forest.trees().none { it is Logger.DebugTree }) {
            Logger.forest.plant(Logger.DebugTree())
        }
    }

    fun isDebuggable(context: Context): Boolean =
        (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /**
     * 按优先级和 tag 输出一条日志；空消息忽略，tag 为空时使用 cflog。
     */
    @JvmStatic
    fun logMessage(priority: Int, tag: String?, message: String?) {
        if (message.isNullOrBlank()) return
        // Example: tag "  net " becomes "net"; null, "" or "   " become "cflog".
        val cleanTag = tag?.trim()?.takeIf { it.isNotEmpty() } ?: "cflog"
        Logger.forest.tag(cleanTag).log(priority, message)
    }

    @JvmStatic
    fun logObject(logObj: Any?) {
        when (logObj) {
            is String -> logMessage(Log.INFO, null, logObj)
            is Map<*, *> -> @Suppress("UNCHECKED_CAST") logFromMap(logObj as Map<String, Any?>)
        }
    }

    private fun logFromMap(obj: Map<String, Any?>) {
        val msg = obj["msg"] as? String ?: return
        // A missing or non-numeric level defaults to 800, which maps to INFO.
        val level = (obj["level"] as? Number)?.toInt() ?: 800
        val tag = obj["tag"] as? String
        logMessage(toAndroidPriority(level), tag, msg)
    }

    /** 映射到 android.util.Log 常量。 */
    private fun toAndroidPriority(level: Int): Int = when {
        // Thresholds are checked from the top: 1000 and above is ERROR, 900 to 999 WARN, 800 to
        // 899 INFO, 500 to 799 DEBUG, below 500 VERBOSE; for example 950 gives WARN.
        level >= 1000 -> Log.ERROR
        level >= 900 -> Log.WARN
        level >= 800 -> Log.INFO
        level >= 500 -> Log.DEBUG
        else -> Log.VERBOSE
    }
}
