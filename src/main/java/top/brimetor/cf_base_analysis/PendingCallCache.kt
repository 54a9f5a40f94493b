/*
 * Holds analysis calls in one process-wide FIFO queue guarded by a single lock, until drainPending
 * replays them in enqueue order through a caller-supplied dispatcher.
 */
package top.brimetor.cf_base_analysis

import androidx.collection.CircularArray
import logging.Logger

internal object PendingCallCache {
    private val lock = Any()
    private val queue = CircularArray<PendingCall>()

    fun drainPending(dispatcher: (PendingCall) -> Unit) {
        val pending = ArrayList<PendingCall>()
        // Calls are copied out under the lock and dispatched after it is released, so other
        // threads can enqueue while dispatching runs, and calls cached during dispatch wait for
        // the next drain.
        synchronized(lock) {
            while (!queue.isEmpty()) {
                pending.add(queue.popFirst())
            }
        }
        if (pending.isNotEmpty()) {
            Logger.tag("AnalysisPendingCache")
                .info("drain pending calls count=%d", pending.size)
        }
        pending.forEach { dispatcher.invoke(it) }
    }

    fun cachePending(call: PendingCall) {
        synchronized(lock) {
            // Once 2000 calls are queued, the incoming call is discarded and the oldest ones are
            // kept.
            if (queue.size() >= 2000) {
                Logger.tag("AnalysisPendingCache")
                    .warn(
                        "cache overflow(%d), drop latest call=%s enqueueAt=%d",
                        2000,
                        call::class.java.simpleName,
                        call.enqueueAtMs
                    )
                return
            }
            queue.addLast(call)
        }
    }
}
