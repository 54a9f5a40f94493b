package io.opentelemetry.cf.android

/** The runtime's counters, in the order of nativeRuntimeGetDiagnostics. */
data class Diagnostics(
  val extracted: Long,
  val extractFailed: Long,
  val sealed: Long,
  val sealFailed: Long,
  val uploadAttempted: Long,
  val uploadAccepted: Long,
  val uploadDeduped: Long,
  val uploadRetryableFailure: Long,
  val uploadPermanentFailure: Long,
  val uploadSkippedNoScript: Long,
  val uploadRetryRequeued: Long,
  val uploadRetryDroppedBuffer: Long,
  val uploadRetryThrottled: Long,
  val uploadRetryAttempted: Long,
  val uploadRetryScheduled: Long,
  val spoolFailure: Long,
  val memoryRefsEvicted: Long,
)
