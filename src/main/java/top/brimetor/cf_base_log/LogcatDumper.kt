package top.brimetor.cf_base_log

import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * 导出 logcat 到日志文件
 */
object LogcatDumper {
    @JvmStatic
    fun dumpLogcat(path: String): Int {
        // "-t 5000" prints the last 5000 lines and exits instead of following the log. "-f" writes
        // them to the path.
        val process = Runtime.getRuntime().exec(arrayOf("logcat", "-t", "5000", "-f", path))
        // destroy also closes the process's streams, on an interruption too.
        try {
            process.waitFor()
            return process.exitValue()
        } finally {
            process.destroy()
        }
    }

    /** 在后台线程导出 logcat，超时或出错时返回 null。 */
    @JvmStatic
    fun dumpLogcatWithTimeout(path: String, timeoutMs: Long): Int? {
        // A failed exec, a timeout or an interruption all become null; a dump still running is
        // interrupted, which ends its process.
        val task = FutureTask { dumpLogcat(path) }
        return runCatching {
            val thread = Thread(task)
            thread.start()
            task.get(timeoutMs, TimeUnit.MILLISECONDS)
        }.getOrNull().also { task.cancel(true) }
    }
}
