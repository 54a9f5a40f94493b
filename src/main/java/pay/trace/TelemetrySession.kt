/*
 * Manages one root span per pay request and the child spans started under it, tagging each span
 * with step and request attributes. createSession starts the root span, continuing an incoming
 * traceparent when there is one, and records the root's name as the first span key. startSpan then
 * adds children under that root and marks the session as a rollup. finishSpan takes effect once:
 * it writes the result and status, ends the root span, starts an async flush and closes the
 * tracer. Sessions built by forRequest have no tracer or root, so every span they return comes
 * from TraceSpan.create.
 */
package pay.trace

import android.content.Context
import android.os.Build
import android.provider.Settings
import io.opentelemetry.cf.android.Span
import io.opentelemetry.cf.android.SpanKind
import io.opentelemetry.cf.android.Tracer
import telemetry.ParentContext
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class TelemetrySession private constructor(
    private val appContext: Context?,
    private val request: PayTraceRequest,
    private val tracer: Tracer?,
    private val rootSpan: Span?,
    private val isRoot: Boolean,
) {
    /**
     * Set by finishSpan; after that, startSpan returns untracked spans and later finishSpan calls
     * only return the keys.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Becomes true once a child span is really started; on a non-root session it picks step_role
     * "rollup" instead of "atomic".
     */
    private val rollup = AtomicBoolean(false)
    /**
     * Span names in creation order, root first; a name's index plus stepStart gives its step
     * number.
     */
    private val spanKeys = CopyOnWriteArrayList<String>()

    fun startSpan(name: String): TraceSpan {
        // Once the root has ended, no child may attach to it.
        if (finished.get()) {
            return TraceSpan.create(name)
        }
        val root = rootSpan
        val activeTracer = tracer
        if (root == null || activeTracer == null) {
            return TraceSpan.create(name)
        }
        return try {
            val parentContext = root.getContext()
            // use closes the parent context once the child has started, even if startSpan throws.
            val span = parentContext.use {
                activeTracer.startSpan(name, SpanKind.Internal, it)
            }
            // Set only after the child span exists, so a failed start leaves the role as "atomic".
            rollup.set(true)
            addStepAttributes(span, name)
            addBaseAttributes(span)
            TraceSpan(name = name, span = span)
        } catch (_: Throwable) {
            TraceSpan.create(name)
        }
    }

    fun finishSpan(
        result: String,
        errorMessage: String?,
        caseCode: String?,
    ): List<String> {
        // compareAndSet lets only the first caller finish the span; a repeat call just returns the
        // current key snapshot.
        if (!finished.compareAndSet(false, true)) {
            return getSpanKeys()
        }
        try {
            // A session from forRequest has no root and ends here; the finally block still runs,
            // but its tracer is null.
            val span = rootSpan ?: return getSpanKeys()
            setAttribute(span, "cf.result", result)
            setAttribute(span, "cf.step.case_code", caseCode)
            if (result == "fail") {
                setAttribute(span, "error.message", errorMessage)
            }
            // Only a session that owns the trace root publishes the key manifest, e.g. ["pay",
            // "query"] when one child "query" was started.
            if (isRoot) {
                setAttribute(span, "cf.trace.contract_version", "span-manifest/v1")
                setAttribute(span, "cf.expected_span_keys", getSpanKeys())
            }
            addRoleAttribute(span, isRoot, rollup.get())
            // A status or finish failure is swallowed so that the flush and the tracer close still
            // happen.
            try {
                if (result == "fail") {
                    span.setStatusError(errorMessage ?: "failed")
                } else {
                    span.setStatusOk()
                }
            } catch (_: Throwable) {
            }
            try {
                span.finish()
            } catch (_: Throwable) {
            }
            PayTelemetry.flushAsync(appContext)
            return getSpanKeys()
        } finally {
            // Runs on every path, including early returns, so the tracer is closed exactly when
            // finishing is first attempted.
            try {
                tracer?.close()
            } catch (_: Throwable) {
            }
        }
    }

    fun withSpanKeys(response: Map<String, Any?>): Map<String, Any?> {
        // The right-hand map wins, so an existing cfTelemetrySpanKeys entry in the response is
        // replaced.
        return response + mapOf("cfTelemetrySpanKeys" to getSpanKeys())
    }

    fun getSpanKeys(): List<String> {
        // Returns a copy, so callers never see later additions.
        return spanKeys.toList()
    }

    private fun addBaseAttributes(span: Span) {
        setAttribute(span, "cf.origin", "android")
        setAttribute(span, "cf.system", "cf-pay")
        setAttribute(span, "cf.pay_type", request.payType)
        setAttribute(span, "cf.order_id", request.orderId)
        setAttribute(span, "cf.product_id", request.productId)
        setAttribute(span, "cf.biz", request.biz)
        setAttribute(span, "cf.user_id", request.userId)
        setAttribute(span, "cf.product_type", request.productType)
        setAttribute(span, "rpc.system", "flutter_method_channel")
        setAttribute(span, "rpc.service", request.channelName)
        setAttribute(span, "rpc.method", request.methodName)
        setAttribute(span, "cf.app.version", getAppVersion(appContext))
        setAttribute(span, "cf.device_id", getDeviceId(appContext))
        setAttribute(span, "device.model.name", Build.MODEL)
    }

    private fun addStepAttributes(span: Span, name: String) {
        // With stepStart = 3, the root key at index 0 gets step 3 and the first child gets step 4.
        val idx = spanKeys.size
        val stepNo = request.stepStart + idx
        spanKeys.add(name)
        setAttribute(span, "cf.span_key", name)
        setAttribute(span, "cf.span.layer", "native")
        setAttribute(span, "cf.step_no", stepNo)
        setAttribute(span, "cf.step_scope", "client")
    }

    private fun addRoleAttribute(span: Span, isRoot: Boolean, usedSubSteps: Boolean) {
        // A trace root never gets a step_role.
        if (!isRoot) {
            setAttribute(span, "cf.step_role", if (usedSubSteps) "rollup" else "atomic")
        }
    }

    companion object {
        fun forRequest(request: PayTraceRequest): TelemetrySession {
            return TelemetrySession(
                appContext = null,
                request = request,
                tracer = null,
                rootSpan = null,
                isRoot = false,
            )
        }

        internal fun createSession(
            appContext: Context,
            tracer: Tracer,
            request: PayTraceRequest,
            name: String,
        ): TelemetrySession {
            // A blank or whitespace-only traceparent counts as absent, which makes this session
            // the trace root.
            val traceparentRaw = request.traceparent?.trim()
            val traceparent = when {
                traceparentRaw.isNullOrEmpty() -> null
                else -> traceparentRaw
            }
            val parent = if (traceparent != null) {
                ParentContext.fromTraceparent(traceparent, request.baggage)
            } else {
                null
            }
            // The parent context is closed whether or not the span starts.
            val span = try {
                tracer.startSpan(name, SpanKind.Internal, parent)
            } finally {
                parent?.close()
            }
            // Without an incoming traceparent this session owns the trace root.
            val session = TelemetrySession(
                appContext = appContext,
                request = request,
                tracer = tracer,
                rootSpan = span,
                isRoot = traceparent == null,
            )
            // The root's name becomes span key 0, so the children are numbered after it.
            session.addStepAttributes(span, name)
            session.addBaseAttributes(span)
            return session
        }

        private fun getAppVersion(context: Context?): String {
            if (context == null) return "unknown"
            return try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.versionName ?: "unknown"
            } catch (_: Throwable) {
                "unknown"
            }
        }

        private fun getDeviceId(context: Context?): String {
            if (context == null) return "unknown"
            return try {
                val value = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                // A blank or missing ID is reported as "unknown".
                value?.takeIf { it.isNotBlank() } ?: "unknown"
            } catch (_: Throwable) {
                "unknown"
            }
        }

        fun setAttribute(span: Span?, key: String, value: Any?) {
            // Null values and, below, empty strings are dropped instead of being written.
            if (span == null || value == null) return
            try {
                when (value) {
                    is String -> {
                        if (value.isNotEmpty()) {
                            span.setAttributeString(key, value)
                        }
                    }
                    is Boolean -> span.setAttributeBool(key, value)
                    is Int -> span.setAttributeInt(key, value)
                    is Long -> span.setAttributeI64(key, value)
                    is Double -> span.setAttributeF64(key, value)
                    is List<*> -> {
                        // Elements that are not strings are dropped, e.g. listOf("a", 1) is
                        // written as ["a"].
                        val strings = value.mapNotNull { it as? String }
                        span.setAttributeStringList(key, strings)
                    }
                    else -> span.setAttributeString(key, value.toString())
                }
            } catch (_: Throwable) {
            }
        }
    }
}
