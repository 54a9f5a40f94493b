/*
 * Binds to the native library "ntp_rs", which is loaded in the object's init on first access.
 * nativeSync and nativeLatestSnapshot are native, and native code calls nativeHandleSnapshotUpdate
 * to forward arrays into LogicalClock.
 */
package io.github.ixvilin

import androidx.annotation.Keep

/**
 * Keeps the object and callback from being removed or renamed by shrinking.
 */
@Keep
object LogicalClockNative {
    init {
        System.loadLibrary("ntp_rs")
    }

    @JvmStatic
    external fun nativeSync(
        servers: Array<String>,
        requestTimeoutMs: Long,
        syncIntervalMs: Long,
        slewDurationMs: Long,
        maxDriftPpm: Int,
        maxRoundTripMs: Long,
        outlierThresholdMs: Long,
        stepThresholdMs: Long,
        backgroundStepAfter: Int,
        sampleRounds: Int,
    ): LongArray?

    @JvmStatic
    external fun nativeLatestSnapshot(): LongArray?

    @Keep
    @JvmStatic
    fun nativeHandleSnapshotUpdate(snapshot: LongArray) {
        LogicalClock.dispatchNativeSnapshotUpdate(snapshot)
    }
}
