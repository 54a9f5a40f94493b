/*
 * Turns clock state held by native code into Snapshot values. latestSnapshot pulls the current
 * 12-long array from LogicalClockNative on request. Native code also pushes updates through
 * dispatchNativeSnapshotUpdate, which decodes them and delivers them on the main thread to every
 * registered listener. Listeners sit in an insertion-ordered map keyed by ids from an atomic
 * counter, and every access to that map synchronizes on it.
 */
package io.github.ixvilin

import android.os.Handler
import android.os.Looper
import java.time.Instant
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong

public object LogicalClock {
    /**
     * These values match the Selection enum's rawValue entries; Snapshot.selection carries the raw
     * Int.
     */
    public const val SELECTION_UNKNOWN: Int = 0
    public const val SELECTION_TWO_SAMPLE_AGREEMENT: Int = 1
    public const val SELECTION_HISTORICAL_REFERENCE: Int = 2
    public const val SELECTION_MEDIAN_BAND: Int = 3
    public const val SELECTION_SINGLE_SAMPLE: Int = 4

    /**
     * Bound to the main looper, so listeners run on the main thread whichever thread native code
     * calls from.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Ids start at 1 and are never reused; getAndIncrement keeps them unique across threads
     * without taking the map lock.
     */
    private val nextListenerId: AtomicLong = AtomicLong(1L)
    /**
     * LinkedHashMap keeps registration order, so listeners are called in the order they were
     * added.
     */
    private val listeners: LinkedHashMap<Long, (Snapshot) -> Unit> = linkedMapOf()

    public enum class Selection(public val rawValue: Int) {
        Unknown(0),
        TwoSampleAgreement(1),
        HistoricalReference(2),
        MedianBand(3),
        SingleSample(4);

        public companion object
    }

    public data class Snapshot(
        public val version: Long,
        public val anchorUnixNs: Long,
        public val anchorMonoNs: Long,
        public val anchorWallClockOffsetNs: Long,
        public val slewPpb: Long,
        public val uncertaintyNs: Long,
        public val lastSyncMonoNs: Long,
        public val syncCount: Int,
        public val selection: Int,
        public val acceptedSamples: Int,
        public val totalSamples: Int,
        public val flags: Int,
    )

    public sealed class SyncConfig

    public fun sync(config: SyncConfig): Snapshot {
        validateConfig(config)
        throw NullPointerException()
    }

    /**
     * Returns null when native code returns no array; otherwise the array is decoded, and any size
     * other than 12 throws IllegalArgumentException.
     */
    public fun latestSnapshot(): Snapshot? {
        return LogicalClockNative.nativeLatestSnapshot()?.let(::decodeSnapshot)
    }

    /**
     * Registering the same lambda twice gives two ids, and it is then called twice per update.
     */
    public fun addSnapshotListener(listener: (Snapshot) -> Unit): Long {
        val listenerId = nextListenerId.getAndIncrement()
        synchronized(listeners) {
            listeners[listenerId] = listener
        }
        return listenerId
    }

    /**
     * An unknown or already removed id leaves the map unchanged.
     */
    public fun removeSnapshotListener(listenerId: Long) {
        synchronized(listeners) {
            listeners.remove(listenerId)
        }
    }

    internal fun dispatchNativeSnapshotUpdate(raw: kotlin.LongArray) {
        // Decoding runs on the caller's thread, so a malformed array throws there and nothing is
        // posted.
        val snapshot = decodeSnapshot(raw)
        mainHandler.post {
            // The list is copied under the lock and the listeners are called outside it, so a
            // listener may add or remove listeners during dispatch; one added before the posted
            // block runs still gets this snapshot.
            val activeListeners = synchronized(listeners) {
                listeners.values.toList()
            }
            activeListeners.forEach { listener ->
                listener(snapshot)
            }
        }
    }

    /**
     * Fixed layout: indices 0–6 stay Long, and 7–11 are narrowed with toInt, which keeps only the
     * low 32 bits.
     */
    private fun decodeSnapshot(raw: kotlin.LongArray): Snapshot {
        require(raw.size == 12) { "unexpected snapshot size: ${raw.size}" }

        return Snapshot(
            version = raw[0],
            anchorUnixNs = raw[1],
            anchorMonoNs = raw[2],
            anchorWallClockOffsetNs = raw[3],
            slewPpb = raw[4],
            uncertaintyNs = raw[5],
            lastSyncMonoNs = raw[6],
            syncCount = raw[7].toInt(),
            selection = raw[8].toInt(),
            acceptedSamples = raw[9].toInt(),
            totalSamples = raw[10].toInt(),
            flags = raw[11].toInt(),
        )
    }

    private fun validateConfig(config: SyncConfig) {
        throw NullPointerException()
    }

    // Wall-clock time in nanoseconds since the Unix epoch.
    private fun wallClockNowNs(): Long {
        val instant = Instant.now()
        // Example: epochSecond 2 and nano 500 give 2_000_000_500.
        return instant.epochSecond * 1_000_000_000L + instant.nano
    }

}
