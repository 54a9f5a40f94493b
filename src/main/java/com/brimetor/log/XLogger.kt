package com.brimetor.log

import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The file logger behind LogImpl: appends "time level [tag] msg" lines to
 * `<logDir>/<namePrefix>_<yyyyMMdd>[_n].xlog`. Every line is opened, appended and closed at once, so a
 * renamed file is never written again and the next line starts a new one.
 */
class XLogger private constructor(
    private val logDir: String,
    private val level: Int,
    private val namePrefix: String,
    private val maxFileSize: Long,
    private val maxAliveTime: Long,
    private val consoleLogOpen: Boolean,
) {
    class Builder {
        private var cacheDir = ""
        private var logDir = ""
        private var level = 0
        private var pubKey = ""
        private var namePrefix = "XLOG"
        private var maxFileSize = 0L
        private var maxAliveTime = 0L
        private var consoleLogOpen = false

        fun cacheDir(value: String) = apply { cacheDir = value }
        fun logDir(value: String) = apply { logDir = value }
        /** Lines below this android.util.Log priority are skipped; 0 keeps every line. */
        fun level(value: Int) = apply { level = value }
        /** Accepted as the maker's module takes it; lines are written as plain text. */
        fun pubKey(value: String) = apply { pubKey = value }
        fun namePrefix(value: String) = apply { namePrefix = value }
        fun maxFileSize(bytes: Long) = apply { maxFileSize = bytes }
        fun maxAliveTime(seconds: Long) = apply { maxAliveTime = seconds }
        fun consoleLogOpen(value: Boolean) = apply { consoleLogOpen = value }
        fun build() = XLogger(logDir, level, namePrefix, maxFileSize, maxAliveTime, consoleLogOpen).also { it.removeExpired() }
    }

    private val dayFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun info(tag: String, msg: String) = write(Log.INFO, "I", tag, msg)
    fun warn(tag: String, msg: String) = write(Log.WARN, "W", tag, msg)
    fun error(tag: String, msg: String) = write(Log.ERROR, "E", tag, msg)

    /** Lines are written when they are logged, so there is no buffer left to write; old files are dropped. */
    @Synchronized
    fun flush(sync: Boolean) = removeExpired()

    @Synchronized
    private fun write(lineLevel: Int, letter: String, tag: String, msg: String) {
        if (lineLevel < level) return
        if (consoleLogOpen) Log.println(lineLevel, tag, msg)
        val now = Date()
        val dir = File(logDir).apply { mkdirs() }
        val base = "${namePrefix}_${dayFormat.format(now)}"
        var file = File(dir, "$base.xlog")
        var n = 0
        while (maxFileSize > 0 && file.length() >= maxFileSize) file = File(dir, "${base}_${++n}.xlog")
        file.appendText("${timeFormat.format(now)} $letter [$tag] $msg\n")
    }

    private fun removeExpired() {
        if (maxAliveTime <= 0) return
        val oldest = System.currentTimeMillis() - maxAliveTime * 1000
        File(logDir).listFiles { f -> f.name.startsWith(namePrefix) && f.name.endsWith(".xlog") && f.lastModified() < oldest }
            ?.forEach { it.delete() }
    }
}
