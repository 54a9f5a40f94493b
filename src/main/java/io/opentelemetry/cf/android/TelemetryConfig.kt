package io.opentelemetry.cf.android

/** Settings handed to nativeRuntimeNewConfigured, in its parameter order. */
data class TelemetryConfig(
  val serviceName: String,
  val endpoint: String,
  val environment: Map<String, String> = emptyMap(),
  val syncMode: SyncMode = SyncMode.Buffered,
  val maxBufferedSpans: Int = 2048,
  val flushIntervalMillis: Long = 5_000,
  val maxBatchSize: Int = 512,
  val exportTimeoutMillis: Long = 10_000,
  val maxRetryAttempts: Int = 3,
  val retryBackoffMillis: Long = 1_000,
  val maxSpoolBytes: Long = 4L * 1024 * 1024,
  val maxMemoryRefs: Int = 4096,
)
