/*
 * Holds one crash report as a set of optional fields. An event is built either directly or through
 * CrashEventBuilder, combined with merge, and flattened by toMap into snake_case keys for
 * reporting. Every field is nullable and null means unknown, so merge lets a later partial event
 * fill in or override values, and toMap leaves unset fields out. Stack and back traces are
 * shortened by StackTraceLimiter only when the map is produced, so the event itself keeps the full
 * text.
 */
package top.brimetor.cf_apm.crash

data class CrashEvent(
        val type: CrashType? = null,
        val appVer: String? = null,
        val sdcardFree: Long? = null,
        val sdcardTotal: Long? = null,
        val memFree: Long? = null,
        val memTotal: Long? = null,
        val storageFree: Long? = null,
        val storageTotal: Long? = null,
        val processName: String? = null,
        val threadName: String? = Thread.currentThread().name,
        val errorType: String? = null,
        val errorMsg: String? = null,
        val stacktrace: String? = null,
        val backtrace: String? = null,
        val appStartTime: Long? = null,
        val errorTime: Long? = null,
        val mainThreadStat: String? = null,
        val trackLog: String? = null,
        val trackId: String? = null,
        val filePath: String? = null,
        val buildId: String? = null,
        val sdkVer: String? = null
) {
    /**
     * Returns a copy in which each non-null field of event wins and each null one keeps this
     * event's value; for example this.appVer "1.2" merged with event.appVer null gives "1.2",
     * while event.errorMsg "oom" replaces any existing message. A directly constructed argument
     * carries a non-null threadName by default, so merging it overrides this event's thread name.
     */
    fun merge(event: CrashEvent): CrashEvent {
        return this.copy(
                type = event.type ?: this.type,
                appVer = event.appVer ?: this.appVer,
                sdcardFree = event.sdcardFree ?: this.sdcardFree,
                sdcardTotal = event.sdcardTotal ?: this.sdcardTotal,
                memFree = event.memFree ?: this.memFree,
                memTotal = event.memTotal ?: this.memTotal,
                storageFree = event.storageFree ?: this.storageFree,
                storageTotal = event.storageTotal ?: this.storageTotal,
                processName = event.processName ?: this.processName,
                threadName = event.threadName ?: this.threadName,
                errorType = event.errorType ?: this.errorType,
                errorMsg = event.errorMsg ?: this.errorMsg,
                stacktrace = event.stacktrace ?: this.stacktrace,
                backtrace = event.backtrace ?: this.backtrace,
                appStartTime = event.appStartTime ?: this.appStartTime,
                errorTime = event.errorTime ?: this.errorTime,
                mainThreadStat = event.mainThreadStat ?: this.mainThreadStat,
                trackLog = event.trackLog ?: this.trackLog,
                trackId = event.trackId ?: this.trackId,
                filePath = event.filePath ?: this.filePath,
                buildId = event.buildId ?: this.buildId,
                sdkVer = event.sdkVer ?: this.sdkVer
        )
    }

    /**
     * Builds a new map holding only non-null fields, so an event with nothing set yields at most
     * thread_name. The type is written as its integer value, and filePath is not written to the
     * map.
     */
    fun toMap(): Map<String, Any> {
        return mutableMapOf<String, Any>().apply {
            putIfNotNull("issue_type", type?.value)
            putIfNotNull("app_ver", appVer)
            putIfNotNull("sdcard_free", sdcardFree)
            putIfNotNull("sdcard_total", sdcardTotal)
            putIfNotNull("mem_free", memFree)
            putIfNotNull("mem_total", memTotal)
            putIfNotNull("storage_free", storageFree)
            putIfNotNull("storage_total", storageTotal)
            putIfNotNull("process_name", processName)
            putIfNotNull("thread_name", threadName)
            putIfNotNull("error_type", errorType)
            putIfNotNull("error_msg", errorMsg)
            // Traces longer than LIMIT_LENGTH characters are cut and collapsed here; null stays
            // null and is then skipped.
            putIfNotNull("stacktrace", StackTraceLimiter.limitStackTrace(stacktrace))
            putIfNotNull("backtrace", StackTraceLimiter.limitStackTrace(backtrace))
            putIfNotNull("app_start_time", appStartTime)
            putIfNotNull("error_time", errorTime)
            putIfNotNull("main_thread_stat", mainThreadStat)
            putIfNotNull("track_log", trackLog)
            putIfNotNull("track_id", trackId)
            putIfNotNull("build_id", buildId)
            putIfNotNull("sdk_ver", sdkVer)
        }
    }
    companion object {
        /**
         * Skipping nulls lets the map's value type stay non-nullable Any.
         */
        private fun MutableMap<String, Any>.putIfNotNull(key: String, value: Any?) {
            if (value != null) {
                put(key, value)
            }
        }
    }

    /**
     * Mutable builder whose setters return the builder for chaining. It has setters for only some
     * fields, so the sdcard, memory and storage sizes, mainThreadStat, buildId and sdkVer always
     * stay null in what it builds.
     */
    class CrashEventBuilder {
        private var type: CrashType? = null
        private var appVer: String? = null
        private var sdcardFree: Long? = null
        private var sdcardTotal: Long? = null
        private var memFree: Long? = null
        private var memTotal: Long? = null
        private var storageFree: Long? = null
        private var storageTotal: Long? = null
        private var processName: String? = null
        private var threadName: String? = null
        private var errorType : String? = null
        private var errorMsg: String? = null
        private var stacktrace: String? = null
        private var backtrace: String? = null
        private var appStartTime: Long? = null
        private var errorTime: Long? = null
        private var mainThreadStat: String? = null
        private var trackLog: String? = null
        private var trackId: String? = null
        private var filePath: String? = null
        private var sdkVer: String? = null

        /**
         * Unlike most setters, the two times and the type take non-null values, so they cannot be
         * cleared once set.
         */
        fun setAppStartTime(appStartTime: Long) : CrashEventBuilder {
            this.appStartTime = appStartTime
            return this
        }
        fun setAppVer(appVer: String?) : CrashEventBuilder {
            this.appVer = appVer
            return this
        }
        fun setBacktrace(backtrace: String?) : CrashEventBuilder {
            this.backtrace = backtrace
            return this
        }
        fun setErrorMsg(errorMsg: String?) : CrashEventBuilder {
            this.errorMsg = errorMsg
            return this
        }
        fun setErrorTime(errorTime: Long) : CrashEventBuilder {
            this.errorTime = errorTime
            return this
        }
        fun setErrorType(errorType: String?) : CrashEventBuilder {
            this.errorType = errorType
            return this
        }
        fun setFilePath(filePath: String?) : CrashEventBuilder {
            this.filePath = filePath
            return this
        }
        fun setProcessName(processName: String?) : CrashEventBuilder {
            this.processName = processName
            return this
        }
        fun setStacktrace(stacktrace: String?) : CrashEventBuilder {
            this.stacktrace = stacktrace
            return this
        }
        fun setThreadName(threadName: String?) : CrashEventBuilder {
            this.threadName = threadName
            return this
        }
        fun setTrackId(trackId: String?) : CrashEventBuilder {
            this.trackId = trackId
            return this
        }
        fun setTrackLog(trackLog: String?) : CrashEventBuilder {
            this.trackLog = trackLog
            return this
        }
        fun setType(type: CrashType) : CrashEventBuilder {
            this.type = type
            return this
        }
        /**
         * Passes the first twenty values by position, so their order must match the constructor's
         * parameter list; buildId is skipped and takes its null default, so sdkVer has to be
         * passed by name.
         */
        fun build() = CrashEvent(
                type, appVer, sdcardFree, sdcardTotal, memFree, memTotal, storageFree, storageTotal,
                processName, threadName, errorType, errorMsg, stacktrace, backtrace,
                appStartTime, errorTime,
                mainThreadStat, trackLog, trackId, filePath, sdkVer = sdkVer
        )
    }
}
