/*
 * Builds crash events from a snapshot of app, process, memory, storage and device state and hands
 * them to the event tracker under the "crash" name. Every report path calls buildReport for the
 * shared fields, then adds the crash-specific ones with copy or merge before passing the result to
 * reportEvent. Dart errors arrive as Flutter method-call arguments and Java errors as a thread and
 * throwable. Native crashes are read from tombstone reports, sent, then marked done.
 */
package app.apm

import android.content.Context
import android.os.Looper
import apm.ApmLogger
import apm.CrashMonitor
import app.process.ProcessUtils
import process.SystemStats
import device.DeviceInfo
import io.flutter.plugin.common.MethodCall
import top.brimetor.cf_apm.crash.CrashEvent
import top.brimetor.cf_apm.crash.CrashType
import top.brimetor.cf_apm.crash.TombstoneUtils
import top.brimetor.cf_base_analysis.tech.EventTracker

object ApmCrashReporter {
    /**
     * Collects fresh values on every call, so errorTime is when the report is built, not when the
     * crash happened; the error fields are left for callers to fill in.
     */
    fun buildReport(
        context: Context,
        type: CrashType
    ): CrashEvent {
        val versionName =
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val startTime = CrashMonitor.startTime
        val now = System.currentTimeMillis()
        val processName = ProcessUtils.getCachedProcessName(context)
        val threadName = Thread.currentThread().name
        // Reads the main thread's state even when called from another thread, so a crash on a
        // worker still records whether the main thread was RUNNABLE, BLOCKED, WAITING and so on.
        val mainThreadState = Looper.getMainLooper().thread.state.name
        val memoryTotal = SystemStats.memTotal(context)
        val memoryFree = SystemStats.memFree()
        val externalStorageTotal = SystemStats.sdcardTotal()
        val externalStorageFree = SystemStats.sdcardFree(context)
        val internalStorageTotal = SystemStats.storageTotal()
        val internalStorageFree = SystemStats.storageFree()
        val deviceBuildInfo = DeviceInfo.getBuildInfo(context)
        return CrashEvent(
            type = type,
            appVer = versionName,
            storageTotal = internalStorageTotal,
            storageFree = internalStorageFree,
            sdcardFree = externalStorageFree,
            memTotal = memoryTotal,
            memFree = memoryFree,
            sdcardTotal = externalStorageTotal,
            processName = processName,
            threadName = threadName,
            appStartTime = startTime,
            errorTime = now,
            mainThreadStat = mainThreadState,
            buildId = deviceBuildInfo,
            sdkVer = "2.0.6"
        )
    }

    fun reportDartException(context: Context, call: MethodCall) {
        try {
            val errorType = call.argument<String>("error_type")
            val errorMsg = call.argument<String>("error_msg")
            val stacktrace = call.argument<String>("stacktrace")
            // All three arguments are required; if one is missing, the throw lands in the catch
            // below, which only logs it, so nothing is reported.
            if (errorType == null || errorMsg == null || stacktrace == null) {
                throw IllegalArgumentException("issueId, errorType, errorMsg, stacktrace must not be null")
            }
            reportEvent(
                buildReport(
                    context,
                    CrashType.Dart
                ).copy(
                    errorType = errorType,
                    errorMsg = errorMsg,
                    stacktrace = stacktrace
                )
            )
        } catch (e: Exception) {
            ApmLogger.get().e("APMReporter", "reportDartException failed", e)
        }
    }

    /**
     * Catches Throwable, not just Exception, so a failing logger or tracker never escapes to
     * callers such as a crash handler.
     */
    fun reportEvent(event: CrashEvent) {
        try {
            ApmLogger.get().i("APMReporter", "report event: event=$event")
            EventTracker.track("crash", event.toMap())
        } catch (t: Throwable) {
            ApmLogger.get().w("APMReporter", "report event failed: $t, event: $event")
        }
    }

    /**
     * Has no catch of its own, so an exception from buildReport, such as a failed package lookup,
     * reaches the caller and no event is sent.
     */
    fun reportJavaException(context: Context, thread: Thread, t: Throwable) {
        val event =
            buildReport(context, CrashType.Java).copy(
                threadName = thread.name,
                errorType = t.javaClass.canonicalName ?: t.javaClass.name,
                errorMsg = t.message ?: t.toString(),
                stacktrace = t.stackTraceToString()
            )
        reportEvent(event)
    }

    fun reportNativeCrashes(context: Context) {
        try {
            val nativeCrashes =
                TombstoneUtils.listCrashReports().filter { it.type == CrashType.Native }
            nativeCrashes.forEach {
                // Combines the fresh snapshot with the tombstone's data through merge; the trackId
                // checked next comes from that result.
                val event = buildReport(context, CrashType.Native).merge(it)
                // A blank trackId throws out of the loop into the catch. Later crashes in the list
                // then go unsent, and markTombstonesDone is skipped for all of them, including
                // those already reported.
                if (event.trackId.isNullOrBlank()) {
                    throw IllegalArgumentException("contentHash must not be null or blank")
                }
                reportEvent(event)
            }
            // Runs only after every event in the list has been handed to reportEvent; tombstones
            // without a file path are left unmarked.
            TombstoneUtils.markTombstonesDone(nativeCrashes.mapNotNull { it.filePath })
        } catch (e: Exception) {
            ApmLogger.get().e("APMReporter", "reportNativeCrash failed", e)
        }
    }
}
