/*
 * Starts a native login trace span that continues a trace handed over in a Flutter method call,
 * then flushes and uploads the telemetry runtime once that span ends. start parses the call and
 * wraps the started span in QuaveTiaOtelNativeSpan. It returns NoOpTraceSpan when there is no
 * traceparent, when no tracer can be created, or when anything throws. The wrapper's onEnd queues
 * flushRuntime on one background thread, so flushes run one at a time in the order they were
 * submitted.
 */
package top.brimetor.cf_login.trace

import android.content.Context
import io.flutter.plugin.common.MethodCall
import io.opentelemetry.cf.android.SpanKind
import java.util.concurrent.Executors
import telemetry.ParentContext

object QuaveTiaNativeTracer {
    private val executor = Executors.newSingleThreadExecutor()

    private fun flushInBackground(context: Context) {
        executor.execute { flushRuntime(context) }
    }

    private fun flushRuntime(context: Context) {
        // Any failure while flushing or uploading is swallowed, so the background task never
        // throws.
        runCatching {
            val app = context.applicationContext
            ParentContext.getRuntime(app)?.run {
                flush()
                uploadOnce()
            }
        }
    }

    fun start(context: Context, provider: String, call: MethodCall, classifier: ErrorMapper): LoginTraceSpan {
        return try {
            val request = QuaveTiaNativeTraceRequest.parse(call)
            val traceParent = request.traceparent?.trim()
            // A missing, empty or whitespace-only traceparent gives a no-op span, since there is
            // no parent trace to continue.
            if (traceParent.isNullOrEmpty()) return NoOpTraceSpan
            val app = context.applicationContext
            val runtimeTracer = ParentContext.createTracer(
                app,
                "cf_login.$provider",
            ) ?: return NoOpTraceSpan
            val parentContext = ParentContext.fromTraceparent(traceParent, request.baggage)
            // Colons in the operation become dots: provider google with operation auth:start gives
            // login.google.native.auth.start.
            val spanKey = "login.$provider.native.${request.operation.replace(':', '.')}"
            // The parent context is only needed while the span is being started.
            val nativeSpan = try {
                runtimeTracer.startSpan(
                    spanKey,
                    SpanKind.Internal,
                    parentContext,
                )
            } finally {
                runCatching { parentContext?.close() }
            }
            // Map plus applies the fixed cf.* entries after the request's own, so they win when a
            // key clashes.
            val attributes = request.attributes + mapOf(
                "cf.provider" to provider,
                "cf.platform" to "android",
                "cf.span.layer" to "native",
                "cf.native.operation" to request.operation,
                "cf.request_id" to request.requestId,
                "cf.trace.contract_version" to "span-manifest/v2",
            )
            QuaveTiaOtelNativeSpan(
                tracer = runtimeTracer,
                span = nativeSpan,
                inheritedAttributes = attributes,
                traceClassifier = classifier,
                onEnd = { flushInBackground(context) },
            ).also { current ->
                attributes.forEach(current::attribute)
                // Set last, so a cf.span_key sent in the request attributes is overwritten.
                current.attribute("cf.span_key", spanKey)
            }
        } catch (_: Throwable) {
            NoOpTraceSpan
        }
    }
}
