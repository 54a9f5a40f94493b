/*
 * Keeps named UI endpoints and routes envelopes between them. Each endpoint has callbacks into the
 * UI and into logic, plus attachment and lifecycle flags. Envelopes that require a ready UI go
 * only to attached endpoints that are at least STARTED. When there are none, those envelopes wait
 * in a bounded queue, and flushPending later delivers the ones that have not expired.
 * Registration, state updates and both send directions are synchronized on the object. The invoker
 * getters, dispatchToUi and invokeAll take no lock of their own.
 */
package com.brimetor.cf_background_service

import androidx.lifecycle.Lifecycle
import java.util.ArrayDeque

internal object UiEndpointRegistry {
    data class UiEndpoint(
        val invokeUi: (Map<String, Any?>) -> Unit,
        val invokeLogic: (Map<String, Any?>) -> LogicMessageSendResult,
        var isAttached: Boolean = false,
        var lifecycleState: Lifecycle.State = Lifecycle.State.INITIALIZED,
    )

    /**
     * This is the cap on pendingMessages. At the cap, the oldest envelope is dropped to admit the
     * new one, so the queue never exceeds 200 entries.
     */
    private const val UI_PENDING_QUEUE_LIMIT = 200

    private val endpoints = linkedMapOf<String, UiEndpoint>()
    private val pendingMessages = ArrayDeque<Map<String, Any?>>()

    fun getUiInvokers(): List<(Map<String, Any?>) -> Unit> =
        endpoints.values.map { it.invokeUi }

    fun getReadyInvokers(): List<(Map<String, Any?>) -> Unit> =
        endpoints.values
            .filter {
                // A new endpoint (not attached, INITIALIZED) is never ready until
                // updateEndpointState marks it attached and STARTED or RESUMED.
                it.isAttached &&
                    it.lifecycleState.isAtLeast(Lifecycle.State.STARTED)
            }
            .map { it.invokeUi }

    @Synchronized
    fun registerEndpoint(
        endpointId: String,
        invokeUi: (Map<String, Any?>) -> Unit,
        invokeLogic: (Map<String, Any?>) -> LogicMessageSendResult,
    ) {
        // Registering an existing id replaces its entry, which resets isAttached and
        // lifecycleState to their defaults.
        endpoints[endpointId] = UiEndpoint(invokeUi, invokeLogic)
    }

    @Synchronized
    fun unregisterEndpoint(endpointId: String) {
        endpoints.remove(endpointId)
    }

    @Synchronized
    fun sendToUi(envelope: Map<String, Any?>): Boolean {
        if (envelope["target"]?.toString() !=
            "ui"
        ) {
            return false
        }
        return dispatchToUi(envelope)
    }

    fun dispatchToUi(
        envelope: Map<String, Any?>,
    ): Boolean {
        // A missing or non-Boolean flag counts as false here, so the envelope goes to every
        // endpoint and is never queued.
        val requireUiReady = envelope["requireUiReady"] as? Boolean
            ?: false
        val invokers = if (requireUiReady) getReadyInvokers() else getUiInvokers()
        return if (invokers.isNotEmpty()) {
            invokeAll(invokers, envelope)
        } else if (requireUiReady) {
            // For example, with 200 queued, the oldest is removed and the new envelope appended,
            // leaving 200.
            if (pendingMessages.size >= UI_PENDING_QUEUE_LIMIT) {
                pendingMessages.removeFirst()
            }
            pendingMessages.addLast(envelope)
            // A queued envelope is reported as delivered.
            true
        } else {
            false
        }
    }

    @Synchronized
    fun flushPending() {
        val invokers = getReadyInvokers()
        // With no ready endpoint, the queue is left intact for a later call.
        if (invokers.isEmpty()) return
        while (pendingMessages.isNotEmpty()) {
            val envelope = pendingMessages.removeFirst()
            if (isExpired(envelope)) continue
            invokeAll(invokers, envelope)
        }
    }

    fun invokeAll(
        invokers: List<(Map<String, Any?>) -> Unit>,
        envelope: Map<String, Any?>,
    ): Boolean {
        var delivered = false
        invokers.forEach { invoke ->
            if (runCatching { invoke(envelope) }.isSuccess) {
                // The result is true if at least one invoker returned without throwing; exceptions
                // are swallowed.
                delivered = true
            }
        }
        return delivered
    }

    /**
     * An envelope without createdAtMs never expires; ttlMs defaults to 30 seconds.
     */
    private fun isExpired(envelope: Map<String, Any?>): Boolean {
        val createdAtMs = (envelope["createdAtMs"] as? Number)?.toLong() ?: return false
        val ttlMs = (envelope["ttlMs"] as? Number)?.toLong() ?: 30000L
        // For example, an envelope created 40000 ms ago with no ttlMs is expired, while one
        // exactly 30000 ms old is not.
        return System.currentTimeMillis() - createdAtMs > ttlMs
    }

    @Synchronized
    fun updateEndpointState(
        sessionId: String,
        channelReady: Boolean,
        lifecycleState: Lifecycle.State,
    ) {
        // Unknown session ids are ignored.
        endpoints[sessionId]?.apply {
            this.isAttached = channelReady
            this.lifecycleState = lifecycleState
        }
    }

    @Synchronized
    fun sendToLogic(
        endpointId: String,
        envelope: Map<String, Any?>,
    ): LogicMessageSendResult {
        val endpoint = endpoints[endpointId]
            ?: return LogicMessageSendResult.NOT_RUNNING
        // A missing endpoint gives NOT_RUNNING, while an invokeLogic that throws gives
        // CHANNEL_FAILED.
        return runCatching { endpoint.invokeLogic(envelope) }
            .getOrDefault(LogicMessageSendResult.CHANNEL_FAILED)
    }
}
