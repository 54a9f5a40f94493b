/*
 * Forwards each forest entry to the CfBaseLogger singleton, folding message and stack trace into
 * one line and choosing warning, error or info by priority, with the tagged variant when a tag is
 * present.
 */
package top.brimetor.cf_base_log

import android.util.Log
import logging.Logger

/**
 * cflog 日志树，按优先级转发到 CfBaseLogger。
 */
class LogTree : Logger.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val line = formatMessage(message, t) ?: return
        val logger = CfBaseLogger.getInstance()
        when (priority) {
            Log.WARN -> if (tag.isNullOrBlank()) logger.logWarning(line) else logger.logWarningWithTag(tag, line)
            Log.ERROR, Log.ASSERT -> if (tag.isNullOrBlank()) logger.logError(line) else logger.logErrorWithTag(tag, line)
            else -> if (tag.isNullOrBlank()) logger.logInfo(line) else logger.logInfoWithTag(tag, line)
        }
    }

    private fun formatMessage(message: String, t: Throwable?): String? {
        val m = message.takeIf { it.isNotBlank() }
        val s = t?.stackTraceToString()?.takeIf { it.isNotBlank() }
        // Blank parts are dropped, and the entry is skipped when both are blank; for example
        // "fail" with a trace gives "fail", a newline, then the trace.
        return when {
            m != null && s != null -> "$m\n$s"
            m != null -> m
            s != null -> s
            else -> null
        }
    }
}
