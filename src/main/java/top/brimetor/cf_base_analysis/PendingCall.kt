/*
 * Models the analysis calls that can be held for later replay, with one data class per kind of
 * call. Each class stores its arguments plus enqueueAtMs, which PendingCallCache logs when it
 * drops a call.
 */
package top.brimetor.cf_base_analysis

internal sealed class PendingCall {
    abstract val enqueueAtMs: Long

    data class Event(
        val name: String,
        val args: Map<String, Any?>?,
        override val enqueueAtMs: Long
    ) : PendingCall()

    data class Track(
        val userID: String,
        val name: String,
        val args: Map<String, Any?>?,
        override val enqueueAtMs: Long
    ) : PendingCall()

    /**
     * Here data is non-null, unlike the optional args of Event and Track.
     */
    data class TrackT(
        val event: String,
        val data: Map<String, Any?>,
        override val enqueueAtMs: Long
    ) : PendingCall()

    data class UserSet(
        val userID: String,
        val args: Map<String, Any?>,
        override val enqueueAtMs: Long
    ) : PendingCall()
}
