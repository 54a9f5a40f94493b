/*
 * Checks that pay and login tracing export OTLP/JSON spans to a MockWebServer collector under the
 * caller's W3C traceparent, and that TelemetryRuntime retries a failed upload. Each test points
 * the shared manifest's `cf_opentelemetry` collector at the server, enqueues a response and runs a
 * trace. `exported()` then takes one request and flattens it into a map from span name to
 * attributes, plus traceId, parentSpanId and status code. A missing or malformed traceparent, or
 * telemetry left off, must give no-op tracing and send no request.
 */
package telemetry

import app.config.ManifestConfig
import db.ErrorInfo
import io.flutter.plugin.common.MethodCall
import io.opentelemetry.cf.android.Context
import io.opentelemetry.cf.android.OtelCfException
import io.opentelemetry.cf.android.SpanKind
import io.opentelemetry.cf.android.TelemetryConfig
import io.opentelemetry.cf.android.TelemetryRuntime
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import pay.trace.PayTelemetry
import pay.trace.PayTraceRequest
import top.brimetor.cf_login.QuaveTiaCommonErrorCode
import top.brimetor.cf_login.trace.ErrorMapper
import top.brimetor.cf_login.trace.NoOpTraceSpan
import top.brimetor.cf_login.trace.QuaveTiaNativeTracer
import top.brimetor.cf_login.trace.reportError

@RunWith(com.elsatra.pata.AppTestRunner::class)
class TelemetryTest {
    private val traceId = "4bf92f3577b34da6a3ce929d0e0e4736"
    private val parentId = "00f067aa0ba902b7"
    /**
     * Version 00 and flags 01, built from traceId and parentId so the assertions can compare
     * exported ids with these two parts.
     */
    private val traceparent = "00-$traceId-$parentId-01"
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start() }
    private val endpoint = server.url("/otlp/v1/traces").toString()

    @After
    fun stop() {
        server.shutdown()
    }

    /** Points the manifest's collector at the stand-in (the manifest JSON is shared and mutable). */
    private fun useCollector() {
        ManifestConfig.sharedInstance.getManifestJson()!!.getJSONObject("cf_opentelemetry").put("collector_end_point", endpoint)
    }

    /** The spans of one OTLP/JSON export, by name, each as its attribute map plus ids and status. */
    private fun exported(): Map<String, Map<String, Any?>> {
        // Waits up to 10 s; if nothing arrives, the null fails on !!.
        val request = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("application/json; charset=utf-8", request.getHeader("Content-Type"))
        val spans = mutableMapOf<String, Map<String, Any?>>()
        val resourceSpans = JSONObject(request.body.readUtf8()).getJSONArray("resourceSpans")
        for (r in 0 until resourceSpans.length()) {
            val scopes = resourceSpans.getJSONObject(r).getJSONArray("scopeSpans")
            for (s in 0 until scopes.length()) {
                val list = scopes.getJSONObject(s).getJSONArray("spans")
                for (i in 0 until list.length()) {
                    val span = list.getJSONObject(i)
                    val attrs = span.getJSONArray("attributes")
                    // Spans are keyed by name, so a later span with the same name replaces an
                    // earlier one.
                    spans[span.getString("name")] = (0 until attrs.length()).associate {
                        val a = attrs.getJSONObject(it)
                        // An OTLP AnyValue is an object with one typed key, so the value is read
                        // from its first key; a double such as 0.5 comes back as a double.
                        a.getString("key") to a.getJSONObject("value").let { v -> v.opt(v.keys().next()) }
                    } + mapOf("traceId" to span.getString("traceId"), "parentSpanId" to span.getString("parentSpanId"),
                        "status" to span.getJSONObject("status").getInt("code"))
                }
            }
        }
        return spans
    }

    @Test
    fun payTraceExportsItsStepsUnderTheCallersTrace() {
        useCollector()
        server.enqueue(MockResponse().setBody("{}"))
        val call = MethodCall("pay:pay", mapOf("telemetryEnabled" to true, "traceparent" to traceparent, "orderId" to "o-1"))
        // fromCall reads telemetryEnabled, traceparent and orderId from the call arguments, with
        // wechat as the provider and cf_wechat_pay as the channel.
        val session = PayTelemetry.startTrace(app, PayTraceRequest.fromCall(call, "wechat", "cf_wechat_pay"))
        session.startSpan("pay.wechat.parse_order").succeed("W70")
        // finishSpan closes the root span with a fail result, message and case code, and it
        // returns the names of the recorded spans, root first.
        val keys = session.finishSpan("fail", "user cancelled", "W30")
        assertEquals(listOf("pay.wechat.invoke", "pay.wechat.parse_order"), keys)

        val spans = exported()
        val root = spans.getValue("pay.wechat.invoke")
        assertEquals(traceId, root["traceId"])
        assertEquals(parentId, root["parentSpanId"])
        assertEquals("W30", root["cf.step.case_code"])
        assertEquals("user cancelled", root["error.message"])
        assertEquals("o-1", root["cf.order_id"])
        // In OTLP, status code 2 is error and 1 is ok; the fail result maps to 2.
        assertEquals(2, root["status"])
        assertEquals("W70", spans.getValue("pay.wechat.parse_order")["cf.step.case_code"])
        assertEquals(traceId, spans.getValue("pay.wechat.parse_order")["traceId"])
    }

    @Test
    fun loginTraceMapsErrorsToCaseCodes() {
        useCollector()
        server.enqueue(MockResponse().setBody("{}"))
        val call = MethodCall("tencent:auth", mapOf("traceparent" to traceparent, "request_id" to "r-1"))
        // The ErrorMapper adds nothing here; the root span's name, login.qq.native.tencent.auth,
        // is built from the provider and the call's method.
        val tracer = QuaveTiaNativeTracer.start(app, "qq", call, ErrorMapper { null })
        val launch = tracer.createChild("login.qq.native.sdk.launch")
        // A cancelled error on the child gives case code C30 and cf.result cancel.
        reportError(launch, ErrorInfo(QuaveTiaCommonErrorCode.cancelled))
        launch.close()
        // The root's error.message joins the description with stage, sdk_code and sdk_domain, and
        // the not-installed code maps to case C31_1 and error.type native_not_installed.
        reportError(tracer, ErrorInfo(QuaveTiaCommonErrorCode.appNotInstalled, sdkCode = -2, domain = "com.tencent.tauth"))
        tracer.close()

        val spans = exported()
        val root = spans.getValue("login.qq.native.tencent.auth")
        assertEquals(parentId, root["parentSpanId"])
        assertEquals("C31_1", root["cf.step.case_code"])
        assertEquals("native_not_installed", root["error.type"])
        assertEquals("authorization app not installed; stage=sdk_callback; sdk_code=-2; sdk_domain=com.tencent.tauth", root["error.message"])
        assertEquals("rollup", root["cf.step_role"])
        val child = spans.getValue("login.qq.native.sdk.launch")
        assertEquals("C30", child["cf.step.case_code"])
        assertEquals("cancel", child["cf.result"])
        assertEquals(traceId, child["traceId"])
    }

    @Test
    fun missingOrMalformedTraceparentGivesNoOpTracing() {
        useCollector()
        // Each value is rejected: no value, an empty value, a value missing its flags field, a
        // trace id of zeros, and version ff.
        for (tp in listOf(null, "", "00-$traceId-$parentId", "00-${"0".repeat(32)}-$parentId-01", "ff-$traceId-$parentId-01")) {
            val args = mapOf("traceparent" to tp, "telemetryEnabled" to true)
            assertSame(NoOpTraceSpan, QuaveTiaNativeTracer.start(app, "qq", MethodCall("tencent:auth", args), ErrorMapper { null }))
            // The pay check runs only for present, non-empty values, and for each of them the
            // session must still report no span keys.
            if (tp != null && tp.isNotEmpty()) {
                val session = PayTelemetry.startTrace(app, PayTraceRequest.fromCall(MethodCall("pay:pay", args), "ali", "cf_ali_pay"))
                assertEquals(emptyList<String>(), session.finishSpan("success", null, "A70"))
            }
        }
        // Telemetry left off: no spans and no keys.
        val off = PayTelemetry.startTrace(app, PayTraceRequest.fromCall(MethodCall("pay:pay", mapOf("traceparent" to traceparent)), "ali", "x"))
        assertEquals(emptyList<String>(), off.finishSpan("success", null, "A70"))
        // A 300 ms wait with no request shows that none of the cases above exported anything.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun runtimeRetriesAFailedUploadAndCountsIt() {
        // The runtime is built directly from a config, without the manifest.
        val runtime = TelemetryRuntime.create(TelemetryConfig("svc", endpoint))
        val parent = Context.fromTraceparent(traceparent)
        val span = runtime.getTracer("scope").startSpan("work", SpanKind.Client, parent)
        span.setAttributeStringList("tags", listOf("a", "b")).setAttributeF64("ratio", 0.5).addEvent("step")
        // The first 36 characters are the version, the 32-character trace id and a dash, so the
        // new span keeps its parent's trace id.
        assertEquals("00-$traceId-", span.getTraceparent().substring(0, 36))
        span.setStatusOk().finish()
        // After flush, the diagnostics count one span as extracted.
        runtime.flush()
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setBody("{}"))
        // The 503 makes the first upload throw and counts as a retryable failure that is requeued;
        // the second upload gets the 200.
        assertThrows(OtelCfException::class.java) { runtime.uploadOnce() }
        runtime.uploadOnce()
        // This takes the 503 request off the server, so exported() reads the accepted one.
        server.takeRequest()
        val work = exported().getValue("work")
        assertEquals(0.5, work["ratio"])
        assertEquals(1, work["status"])
        val d = runtime.getDiagnostics()
        // In order: 1 extracted, 2 upload attempts, 1 accepted, 1 retryable failure, 1 requeue.
        assertEquals(listOf(1L, 2L, 1L, 1L, 1L), listOf(d.extracted, d.uploadAttempted, d.uploadAccepted, d.uploadRetryableFailure, d.uploadRetryRequeued))
    }
}
