/*
 * Wraps one OpenTelemetry span behind LoginTraceSpan and swallows every exception thrown by the
 * span API. success marks the span OK. fail and cancel both resolve the case code through
 * caseResolver and set an error status with the resolved message. close finishes the span at most
 * once, tags it rollup if a child was started and atomic otherwise, and then runs onEnd. Children
 * share the tracer, mapper and inherited attributes, but their onEnd does nothing.
 */
package top.brimetor.cf_login.trace

import io.opentelemetry.cf.android.Span
import io.opentelemetry.cf.android.SpanKind
import io.opentelemetry.cf.android.Tracer

class QuaveTiaOtelNativeSpan(
    private val tracer: Tracer,
    private val span: Span,
    private val inheritedAttributes: Map<String, Any?>,
    private val traceClassifier: ErrorMapper,
    private val onEnd: () -> Unit,
) : LoginTraceSpan {
    /**
     * Makes a second close do nothing, so finish and onEnd are not repeated.
     */
    private var ended = false

    // Set once a child span has been started from this span.
    private var rollup = false

    override fun getMapper(): ErrorMapper = traceClassifier

    override fun success(caseCode: String) {
        attribute("cf.result", "success")
        attribute("cf.step.case_code", caseCode)
        runCatching { span.setStatusOk() }
    }

    override fun fail(message: String?, errorType: String?, caseCode: String) {
        // The status message comes from resolving caseCode, not from message or errorType.
        val decision = caseResolver().resolve(TraceCaseInput(caseCode))
        reportAttributes(decision)
        runCatching { span.setStatusError(decision.message) }
    }

    /**
     * Cancellation is recorded as an error status, the same way as fail, and the message argument
     * is not read.
     */
    override fun cancel(message: String?, caseCode: String) {
        val decision = caseResolver().resolve(TraceCaseInput(caseCode))
        reportAttributes(decision)
        runCatching { span.setStatusError(decision.message) }
    }

    override fun close() {
        if (ended) return
        ended = true
        attribute("cf.step_role", if (rollup) "rollup" else "atomic")
        runCatching { span.finish() }
        runCatching { onEnd() }
    }

    override fun setTag(key: String, value: Any?) = attribute(key, value)

    /**
     * The runtime type selects the typed setter. Null values are dropped, and any other type, such
     * as Float, is stored as its toString text.
     */
    fun attribute(key: String, value: Any?) {
        runCatching {
            when (value) {
                null -> Unit
                is Boolean -> span.setAttributeBool(key, value)
                is Int -> span.setAttributeInt(key, value)
                is Long -> span.setAttributeI64(key, value)
                is Double -> span.setAttributeF64(key, value)
                else -> span.setAttributeString(key, value.toString())
            }
        }
    }

    override fun createChild(name: String, attributes: Map<String, Any?>): LoginTraceSpan {
        // runCatching turns any failure into NoOpTraceSpan, so callers always get a usable span
        // back.
        return runCatching {
            val childContext = span.getContext()
            // The parent context is closed straight after startSpan, whether or not the start
            // succeeded.
            val child = try {
                tracer.startSpan(
                    name,
                    SpanKind.Internal,
                    childContext,
                )
            } finally {
                runCatching { childContext.close() }
            }
            // Reached only after the child has started, so a failure above leaves this span tagged
            // atomic.
            rollup = true
            // Children carry the inherited attributes and do not flush on end.
            QuaveTiaOtelNativeSpan(
                tracer = tracer,
                span = child,
                inheritedAttributes = inheritedAttributes,
                traceClassifier = getMapper(),
                onEnd = {},
            ).apply {
                // Inherited attributes go first, then the span key, then the caller's attributes,
                // so a caller entry with the same key wins.
                inheritedAttributes.forEach(this::attribute)
                attribute("cf.span_key", name)
                attributes.forEach(this::attribute)
            }
        }.getOrDefault(NoOpTraceSpan)
    }
}
