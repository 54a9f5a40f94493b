/*
 * Process-wide hub that passes analytics calls to every registered AnalysisProvider. The record
 * methods drop blank names or empty property maps and fill in missing timestamps when migration is
 * switched on. They then either dispatch at once or, before ensureInitialized has run, queue the
 * call in PendingCallCache. ensureInitialized runs only in the main process: it starts
 * ShuShuEventAnalysis and ShuShuUserSetAnalysis once, marks the hub initialized and replays the
 * queued calls. A read-write lock guards the provider map: registration takes the write lock and
 * every notify method takes the read lock.
 */
package top.brimetor.cf_base_analysis

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import com.tencent.mmkv.MMKV
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.math.max
import top.brimetor.cf_base_analysis.tech.EventTracker
import top.brimetor.cf_base_deviceinfo.DeviceInfo
import app.config.ManifestConfig
import storage.CfBaseMmkvPlugin
import app.koin2.KoinManager

object CFAnalysisHelper {
    val instance: CFAnalysisHelper get() = this

    private val bizLazy = lazy { getBizName() }
    fun getBiz(): String = bizLazy.value
    /**
     * Both start values are captured lazily on first use, not at class load, and are read at
     * slightly different moments.
     */
    private val startNanosLazy = lazy { System.nanoTime() }
    private val startMillisLazy = lazy { System.currentTimeMillis() }

    /**
     * The last value returned by nextTimestamp; it is read and written only inside that
     * synchronized method.
     */
    private var lastTimestamp: Long = 0

    /**
     * Volatile so that record calls on other threads see the switch from queuing to direct
     * dispatch once ensureInitialized sets it.
     */
    @Volatile
    private var initialized: Boolean = false
    /**
     * Keyed by provider name; registering the same name again replaces the earlier provider.
     */
    private val providers: MutableMap<String, AnalysisProvider> = mutableMapOf()
    private val lock = ReentrantReadWriteLock()

    private val userInfoStoreLazy =
        lazy { CfBaseMmkvPlugin.mmkvWithId("__analysis_user_info") }

    val userInfoStore: MMKV get() = userInfoStoreLazy.value
    fun getUserId(): String = userInfoStore.decodeString("user_id", "") ?: ""

    fun getDeviceId(): String =
        DeviceInfo.getStoredDeviceId() ?: "invalid_id"

    /**
     * Read from the manifest config once through bizLazy; a missing value gives unknown.
     */
    private fun getBizName(): String {
        return ManifestConfig.sharedInstance.getString("biz" ,"unknown") ?: "unknown"
    }

    fun getStartNanos(): Long = startNanosLazy.value
    fun getStartMillis(): Long = startMillisLazy.value

    fun setUserId(userId: String) {
        userInfoStore.encode("user_id", userId)
    }

    fun bindChannel(channel: MethodChannel?){

    }

    fun getContext() : Context =
        KoinManager.get().get<Context>()
    fun isInitialized(): Boolean = initialized

    /**
     * 记录事件
     */
    fun recordEvent(name: String, properties: Map<String, Any?>?) {
        // Unlike the user variants, event properties do not go through migrateTimestamp. A queued
        // call stores a toMap() copy, so later changes to the caller's map do not reach it.
        if(name.isBlank()){
            return
        }
        if (!initialized) {
            PendingCallCache.cachePending(PendingCall.Event(name, properties?.toMap(), System.currentTimeMillis()))
            return
        }
        notifyEvent(name,properties)
    }

    fun recordUserEvent(userID: String, name: String, properties: Map<String, Any?>?) {
        if(name.isBlank()){
            return
        }
        // Migration runs before the initialized check, so a queued call keeps the timestamp from
        // when it was recorded rather than from when it is replayed.
        val migrated = properties?.let { migrateTimestamp(it) }
        if (!initialized) {
            PendingCallCache.cachePending(
                PendingCall.Track(userID, name, migrated?.toMap(), System.currentTimeMillis()))
            return
        }
        notifyUserEvent(userID,name,migrated)
    }

    fun recordUserProperties(userID: String, args: Map<String, Any?>) {
        // Only empty property maps are rejected; the userID is not checked.
        if (args.isEmpty()) {
            return
        }
        val migrated = migrateTimestamp(args)
        if (!initialized) {
            PendingCallCache.cachePending(
                PendingCall.UserSet(userID, migrated.toMap(), System.currentTimeMillis()))
            return
        }
        notifyUserProperties(userID,migrated)
    }

    /**
     * 注册上报模块
     */
    fun registerProvider(name: String, eventConsumer: AnalysisProvider) {
        lock.writeLock().withLock {
            providers[name] = eventConsumer
        }
    }

    /**
     * A new map is returned only when the switch value is exactly Boolean true and __timestamp__
     * is missing, not a Long, or not positive. Otherwise the same map comes back unchanged.
     * Example: with the switch true, a __timestamp__ of 0 gets a fresh value, and so does an Int
     * 5, because it is not a Long.
     */
    fun migrateTimestamp(properties: Map<String, Any?>): Map<String,Any?>{
        if(properties["cf_analysis_migrate_switch"] == true){
            val ts = properties["__timestamp__"] as? Long
            if(ts == null || ts <= 0){
                val timestamp = nextTimestamp()
                return properties + ("__timestamp__" to timestamp)
            }
        }
        return properties
    }

    /**
     * 通知全部provider触发消费事件
     */
    fun notifyEvent(eventName: String, properties: Map<String, Any?>?) {
        lock.read {
            providers.forEach { (_, it) -> it.onEvent(eventName, properties) }
        }
    }

    fun notifyUserEvent(userId: String, eventName: String, properties: Map<String, Any?>?) {
        lock.read {
            providers.forEach { (_, it) -> it.onUserEvent(userId,eventName, properties) }
        }
    }

    fun notifyUserProperties(userId: String, properties: Map<String, Any?>) {
        lock.read {
            providers.forEach { (_, it) -> it.onUserProperties(userId,properties) }
        }
    }

    private val initGuard = AtomicBoolean(false)

    /**
     * Returns at once outside the main process, so there nothing starts and queued calls stay
     * queued. The compare-and-set lets only the first caller start the analyses; later callers
     * still set initialized and drain anything queued in the meantime.
     */
    fun ensureInitialized(){
        if (!isMainProcess()) return
        if (initGuard.compareAndSet(false, true)) {
            ShuShuEventAnalysis.start()
            ShuShuUserSetAnalysis.start()
        }
        initialized = true
        PendingCallCache.drainPending {
            dispatchPendingCall(it)
        }
    }

    /**
     * TrackT calls skip the providers and go to EventTracker, with null-valued entries removed
     * from their data first.
     */
    internal fun dispatchPendingCall(call: PendingCall) {
        when (call) {
            is PendingCall.Event -> notifyEvent(call.name, call.args)
            is PendingCall.Track -> notifyUserEvent(call.userID ,call.name, call.args)
            is PendingCall.UserSet -> notifyUserProperties(call.userID, call.args)
            is PendingCall.TrackT -> EventTracker.track(call.event, call.data.filterValues { it != null } as Map<String, Any>)
        }
    }

    /**
     * Finds this pid in runningAppProcesses and compares that process's name with the package
     * name. A null process list or no matching pid gives false.
     */
    fun isMainProcess(): Boolean {
        // 当前进程ID
        val pid = Process.myPid()
        val activityManager = getContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 遍历系统中的运行进程,判断当前进程名字
        for (process in activityManager.runningAppProcesses ?: emptyList()) {
            if (process.pid == pid) {
                if (process.processName == getContext().packageName) {
                    return true
                }
            }
        }
        return false
    }

    fun notifyReportSuccess(ids: List<CharSequence>, tag: String) {
        // Providers are selected by their getTag(), not by their map key.
        lock.read {
            providers.forEach { (_, provider) -> if (provider.getTag() == tag) provider.onReportSuccess(ids) }
        }
    }

    fun notifyReportFailed(tag: String) {
        lock.read {
            providers.forEach { (_, provider) -> if (provider.getTag() == tag) provider.onReportFailed() }
        }
    }

    /**
     * Adds the elapsed monotonic time to the captured start wall time, but never returns less than
     * 10 ms after the previous result. Example: with last at 1000, a raw value of 1005 gives 1010,
     * while a raw value of 1100 gives 1100.
     */
    @Synchronized
    fun nextTimestamp(): Long {
        val elapsedNanos = System.nanoTime() - getStartNanos()
        val elapsedMillis = TimeUnit.NANOSECONDS.toMillis(elapsedNanos)
        val rawTimestamp = getStartMillis() + elapsedMillis
        // 保证时间戳严格递增
        lastTimestamp = max(lastTimestamp + 10, rawTimestamp)
        return lastTimestamp
    }
}
