// Stands in for the cf telemetry native core (the JNI library behind OtelCfNative): a JVM replacement that keeps
// its own span bookkeeping and exports ended spans as OTLP/HTTP JSON (ExportTraceServiceRequest) with okhttp.
package io.opentelemetry.cf.android

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicLongArray

/**
 * Every object handed out is a Long handle into one shared map; a failed call returns 0, null or a
 * nonzero code and records that code and a message for the calling thread. Ended spans wait in
 * their runtime's bounded buffer until nativeRuntimeForceSync moves them to the upload queue, from
 * which each nativeRuntimeUploadOnce call posts one batch. Each Runtime object is also the lock
 * that guards span changes and moves between its buffer and queue.
 */
internal object OtelCfNative {
  private class Runtime(
    val serviceName: String, val endpoint: String, val environment: Map<String, String>,
    val maxBufferedSpans: Int, val maxBatchSize: Int, exportTimeoutMillis: Long, val maxRetryAttempts: Int,
  ) {
    val ended = ArrayDeque<SpanData>()
    val queue = ArrayDeque<Pair<SpanData, Int>>()
    val counters = AtomicLongArray(17)
    val client: OkHttpClient = OkHttpClient.Builder().callTimeout(exportTimeoutMillis, TimeUnit.MILLISECONDS).build()
  }
  private class TracerRef(val runtime: Runtime, val scope: String)
  private class Ctx(val traceId: String, val spanId: String, val flags: String, val baggage: Map<String, String>)
  private class BaggageRef(val entries: Map<String, String>)
  private class SpanData(
    val runtime: Runtime, val scope: String, val traceId: String, val spanId: String, val parentSpanId: String?,
    val name: String, val kind: Int,
  ) {
    val start = nowNanos()
    var end = 0L
    val attributes = LinkedHashMap<String, Any>()
    val events = ArrayList<Pair<Long, String>>()
    var status = 0
    var statusMessage = ""
  }

  private val handles = ConcurrentHashMap<Long, Any>()
  private val nextHandle = AtomicLong(1)
  private val lastError = ThreadLocal<Pair<Int, String>>()
  private val random = SecureRandom()
  private val traceparentPattern = Regex("([0-9a-f]{2})-([0-9a-f]{32})-([0-9a-f]{16})-([0-9a-f]{2})(-.*)?")
  // Indices into Diagnostics' order.
  private const val EXTRACTED = 0; private const val SEALED = 2; private const val UPLOAD_ATTEMPTED = 4
  private const val UPLOAD_ACCEPTED = 5; private const val RETRYABLE = 7; private const val PERMANENT = 8
  private const val REQUEUED = 10; private const val DROPPED = 11; private const val EVICTED = 16

  private fun nowNanos() = System.currentTimeMillis() * 1_000_000
  private fun hex(bytes: Int): String {
    val b = ByteArray(bytes)
    do random.nextBytes(b) while (b.all { it == 0.toByte() })
    return b.joinToString("") { "%02x".format(it) }
  }
  private fun add(obj: Any): Long = nextHandle.getAndIncrement().also { handles[it] = obj }
  private fun fail(code: Int, message: String): Int { lastError.set(code to message); return code }
  private fun failHandle(message: String): Long { fail(1, message); return 0 }
  private inline fun <reified T> get(handle: Long): T? = handles[handle] as? T
  private fun free(handle: Long) { handles.remove(handle) }

  /** Runs [block] on an open, not yet ended span under the span's runtime lock. */
  private fun onSpan(handle: Long, block: (SpanData) -> Unit): Int {
    val span = get<SpanData>(handle) ?: return fail(2, "no such span")
    synchronized(span.runtime) {
      if (span.end != 0L) return fail(3, "span already ended")
      block(span)
    }
    return 0
  }

  fun nativeLastErrorCode(): Int = lastError.get()?.first ?: 0
  fun nativeLastErrorMessage(): String? = lastError.get()?.second

  fun nativeRuntimeNewConfigured(
    serviceName: String, endpoint: String, envKeys: Array<String>, envValues: Array<String>, syncMode: Int,
    maxBufferedSpans: Int, flushIntervalMillis: Long, maxBatchSize: Int, exportTimeoutMillis: Long,
    maxRetryAttempts: Int, retryBackoffMillis: Long, maxSpoolBytes: Long, maxMemoryRefs: Int,
  ): Long {
    if (endpoint.toHttpUrlOrNull() == null) return failHandle("invalid endpoint: $endpoint")
    if (envKeys.size != envValues.size) return failHandle("environment keys and values differ in length")
    return add(Runtime(serviceName, endpoint, envKeys.zip(envValues).toMap(), maxBufferedSpans.coerceAtLeast(1),
      maxBatchSize.coerceAtLeast(1), exportTimeoutMillis, maxRetryAttempts))
  }

  fun nativeRuntimeGetTracer(rt: Long, scopeName: String): Long =
    get<Runtime>(rt)?.let { add(TracerRef(it, scopeName)) } ?: failHandle("no such runtime")
  fun nativeRuntimeFree(rt: Long) = free(rt)
  fun nativeTracerFree(tracer: Long) = free(tracer)

  fun nativeTracerStartSpan(tracer: Long, ctx: Long, name: String, kind: Int): Long {
    val t = get<TracerRef>(tracer) ?: return failHandle("no such tracer")
    val parent = if (ctx == 0L) null else get<Ctx>(ctx) ?: return failHandle("no such context")
    return add(SpanData(t.runtime, t.scope, parent?.traceId ?: hex(16), hex(8), parent?.spanId, name, kind))
  }

  fun nativeSpanSetAttributeBool(span: Long, key: String, value: Boolean) = onSpan(span) { it.attributes[key] = value }
  fun nativeSpanSetAttributeI64(span: Long, key: String, value: Long) = onSpan(span) { it.attributes[key] = value }
  fun nativeSpanSetAttributeF64(span: Long, key: String, value: Double) = onSpan(span) { it.attributes[key] = value }
  fun nativeSpanSetAttributeString(span: Long, key: String, value: String) = onSpan(span) { it.attributes[key] = value }
  fun nativeSpanSetAttributeStringArray(span: Long, key: String, value: Array<String>) =
    onSpan(span) { it.attributes[key] = value.toList() }
  fun nativeSpanAddEvent(span: Long, name: String) = onSpan(span) { it.events += nowNanos() to name }
  fun nativeSpanSetStatusOk(span: Long) = onSpan(span) { it.status = 1; it.statusMessage = "" }
  fun nativeSpanSetStatusError(span: Long, message: String) = onSpan(span) { it.status = 2; it.statusMessage = message }

  /** Ends the span and hands it to its runtime's buffer; the oldest span is evicted when the buffer is full. */
  fun nativeSpanEnd(span: Long) = onSpan(span) {
    it.end = nowNanos()
    val rt = it.runtime
    if (rt.ended.size >= rt.maxBufferedSpans) { rt.ended.removeFirst(); rt.counters.incrementAndGet(EVICTED) }
    rt.ended.addLast(it)
  }
  fun nativeSpanFree(span: Long) = free(span)

  fun nativeSpanGetContext(span: Long): Long =
    get<SpanData>(span)?.let { add(Ctx(it.traceId, it.spanId, "01", emptyMap())) } ?: failHandle("no such span")
  fun nativeSpanGetTraceparent(span: Long): String? =
    get<SpanData>(span)?.let { "00-${it.traceId}-${it.spanId}-01" } ?: run { fail(2, "no such span"); null }
  fun nativeContextFree(ctx: Long) = free(ctx)

  /** W3C trace context: version ff, all-zero ids and version 00 with extra fields are malformed. */
  fun nativeContextFromTraceparent(tp: String, baggage: Long): Long {
    val m = traceparentPattern.matchEntire(tp.trim()) ?: return failHandle("malformed traceparent")
    val (version, traceId, spanId, flags, rest) = m.destructured
    if (version == "ff" || (version == "00" && rest.isNotEmpty()) || traceId.all { it == '0' } || spanId.all { it == '0' })
      return failHandle("malformed traceparent")
    val entries = if (baggage == 0L) emptyMap() else get<BaggageRef>(baggage)?.entries ?: return failHandle("no such baggage")
    return add(Ctx(traceId, spanId, flags, entries))
  }

  /** W3C baggage `k=v,k2=v2;props`: properties are dropped and entries without a key are skipped. */
  fun nativeBaggageFromHeader(header: String): Long = add(BaggageRef(header.split(',').mapNotNull { member ->
    val kv = member.substringBefore(';').split('=', limit = 2)
    val key = kv[0].trim()
    if (kv.size < 2 || key.isEmpty()) null else key to URLDecoder.decode(kv[1].trim(), "UTF-8")
  }.toMap()))
  fun nativeBaggageFree(baggage: Long) = free(baggage)

  /** Moves the ended spans into the upload queue. */
  fun nativeRuntimeForceSync(rt: Long): Int {
    val runtime = get<Runtime>(rt) ?: return fail(2, "no such runtime")
    synchronized(runtime) {
      while (runtime.ended.isNotEmpty()) { runtime.queue.addLast(runtime.ended.removeFirst() to 0); runtime.counters.incrementAndGet(EXTRACTED) }
    }
    return 0
  }

  /** One export of up to maxBatchSize queued spans; retryable failures put them back until maxRetryAttempts. */
  fun nativeRuntimeUploadOnce(rt: Long): Int {
    val runtime = get<Runtime>(rt) ?: return fail(2, "no such runtime")
    val batch = synchronized(runtime) { List(minOf(runtime.maxBatchSize, runtime.queue.size)) { runtime.queue.removeFirst() } }
    if (batch.isEmpty()) return 0
    val counters = runtime.counters
    counters.incrementAndGet(SEALED)
    counters.incrementAndGet(UPLOAD_ATTEMPTED)
    val code = try {
      val body = export(runtime, batch.map { it.first }).toString().toRequestBody("application/json".toMediaType())
      runtime.client.newCall(Request.Builder().url(runtime.endpoint).post(body).build()).execute().use { it.code }
    } catch (e: Exception) {
      -1
    }
    if (code in 200..299) { counters.incrementAndGet(UPLOAD_ACCEPTED); return 0 }
    if (code == -1 || code == 429 || code >= 500) {
      counters.incrementAndGet(RETRYABLE)
      synchronized(runtime) {
        batch.asReversed().forEach { (span, tries) ->
          if (tries + 1 < runtime.maxRetryAttempts) { runtime.queue.addFirst(span to tries + 1); counters.incrementAndGet(REQUEUED) }
          else counters.incrementAndGet(DROPPED)
        }
      }
      return fail(4, "upload failed: ${if (code == -1) "no connection" else "HTTP $code"}")
    }
    counters.incrementAndGet(PERMANENT)
    return fail(5, "upload rejected: HTTP $code")
  }

  fun nativeRuntimeGetDiagnostics(rt: Long): LongArray? =
    get<Runtime>(rt)?.counters?.let { c -> LongArray(17) { c.get(it) } } ?: run { fail(2, "no such runtime"); null }

  private fun value(v: Any): JSONObject = when (v) {
    is Boolean -> JSONObject().put("boolValue", v)
    is Long -> JSONObject().put("intValue", v.toString())
    is Double -> JSONObject().put("doubleValue", v)
    is List<*> -> JSONObject().put("arrayValue", JSONObject().put("values", JSONArray(v.map { value(it!!) })))
    else -> JSONObject().put("stringValue", v.toString())
  }
  private fun attributes(map: Map<String, Any>) = JSONArray(map.map { (k, v) -> JSONObject().put("key", k).put("value", value(v)) })

  private fun export(runtime: Runtime, spans: List<SpanData>): JSONObject {
    val resource = mapOf<String, Any>("service.name" to runtime.serviceName) + runtime.environment
    val scopes = spans.groupBy { it.scope }.map { (scope, list) ->
      JSONObject().put("scope", JSONObject().put("name", scope)).put("spans", JSONArray(list.map { s ->
        synchronized(runtime) {
          JSONObject().put("traceId", s.traceId).put("spanId", s.spanId).put("parentSpanId", s.parentSpanId ?: "")
            .put("name", s.name).put("kind", s.kind + 1)
            .put("startTimeUnixNano", s.start.toString()).put("endTimeUnixNano", s.end.toString())
            .put("attributes", attributes(s.attributes))
            .put("events", JSONArray(s.events.map { (t, n) -> JSONObject().put("timeUnixNano", t.toString()).put("name", n) }))
            .put("status", JSONObject().put("code", s.status).put("message", s.statusMessage))
        }
      }))
    }
    return JSONObject().put("resourceSpans", JSONArray(listOf(JSONObject()
      .put("resource", JSONObject().put("attributes", attributes(resource))).put("scopeSpans", JSONArray(scopes)))))
  }
}
