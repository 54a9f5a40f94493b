/*
 * Opens a telemetry session for a payment request and uploads the collected telemetry off the
 * calling thread. startTrace returns a real session only when the request enables telemetry and
 * ParentContext supplies a tracer. Otherwise, or when any exception occurs, it falls back to
 * TelemetrySession.forRequest. flushAsync queues flushTelemetry on a single daemon thread, so
 * uploads run one at a time in the order they were submitted.
 */
package pay.trace

import android.content.Context
import io.opentelemetry.cf.android.Tracer
import java.util.concurrent.Executors
import telemetry.ParentContext

object PayTelemetry {
    private val executor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "cf-pay-telemetry-upload").apply { isDaemon = true }
    }

    /**
     * 创建遥测
     */
    fun startTrace(
        appContext: Context,
        request: PayTraceRequest,
        initialStepName: String = "pay.${request.payType}.invoke",
    ): TelemetrySession {
        if (!request.telemetryEnabled) return TelemetrySession.forRequest(request)
        // The tracer is held outside runCatching so that the failure branch can close it if
        // session creation throws after the tracer was made.
        var tracerBox: Tracer? = null
        return runCatching {
            val source = appContext.applicationContext
            val tracer = ParentContext.createTracer(source, "cf_pay.${request.payType}")
                ?: return@runCatching TelemetrySession.forRequest(request)
            tracerBox = tracer

            TelemetrySession.createSession(
                appContext = appContext.applicationContext,
                tracer = tracer,
                request = request,
                name = initialStepName,
            )
        }.getOrElse {
            // An error while closing is also swallowed, so the fallback session is still returned.
            runCatching { tracerBox?.close() }
            TelemetrySession.forRequest(request)
        }
    }

    /**
     * 异步上传
     */
    fun flushAsync(context: Context?) {
        if (context == null) return
        val app = context.applicationContext ?: return
        runCatching {
            // runCatching also absorbs a rejection from the executor, so flushAsync never throws.
            executor.execute {
                flushTelemetry(app)
            }
        }
    }

    private fun flushTelemetry(context: Context) {
        runCatching {
            // The lambda is inline, so this return leaves flushTelemetry entirely when no runtime
            // exists; flush runs before uploadOnce().
            val runtime = ParentContext.getRuntime(context) ?: return
            runtime.flush()
            runtime.uploadOnce()
        }
    }
}
