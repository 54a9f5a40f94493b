/*
 * Builds a native runtime from TelemetryConfig and exposes tracer creation, flushing, a single
 * upload and diagnostics, each routed through the native handle. Only create() can construct it,
 * and each operation throws IllegalStateException once close() has run.
 */
package io.opentelemetry.cf.android

import java.io.Closeable

class TelemetryRuntime private constructor(handle: Long) : Closeable {
  private val handle = NativeHandle(handle, "TelemetryRuntime", OtelCfNative::nativeRuntimeFree)

  companion object {
    fun create(config: TelemetryConfig): TelemetryRuntime {
      // Passed to native code as parallel key/value arrays, ordered by key.
      val environment = config.environment.entries.sortedBy { it.key }
      return TelemetryRuntime(NativeHelpers.requireHandle(
        OtelCfNative.nativeRuntimeNewConfigured(
          config.serviceName,
          config.endpoint,
          environment.map { it.key }.toTypedArray(),
          environment.map { it.value }.toTypedArray(),
          config.syncMode.rawValue,
          config.maxBufferedSpans,
          config.flushIntervalMillis,
          config.maxBatchSize,
          config.exportTimeoutMillis,
          config.maxRetryAttempts,
          config.retryBackoffMillis,
          config.maxSpoolBytes,
          config.maxMemoryRefs,
        ),
        "nativeRuntimeNewConfigured",
      ))
    }
  }

  internal fun getHandle(): Long = handle.getHandle()

  /**
   * The Tracer gets its own native handle and is closed independently of the runtime.
   */
  fun getTracer(scopeName: String): Tracer =
    Tracer(NativeHelpers.requireHandle(OtelCfNative.nativeRuntimeGetTracer(getHandle(), scopeName), "nativeRuntimeGetTracer"))

  fun flush() {
    NativeHelpers.checkStatus(OtelCfNative.nativeRuntimeForceSync(getHandle()), "nativeRuntimeForceSync")
  }

  fun uploadOnce() {
    NativeHelpers.checkStatus(OtelCfNative.nativeRuntimeUploadOnce(getHandle()), "nativeRuntimeUploadOnce")
  }

  /**
   * A null payload throws OtelCfException, and a payload of the wrong length throws
   * IllegalArgumentException from toDiagnostics.
   */
  fun getDiagnostics(): Diagnostics =
    OtelCfNative.nativeRuntimeGetDiagnostics(getHandle())?.let { NativeHelpers.toDiagnostics(it) }
      ?: throw NativeHelpers.nativeFailure("nativeRuntimeGetDiagnostics")

  override fun close() {
    handle.close()
  }
}
