/*
 * Turns native return conventions into Kotlin exceptions: a zero handle or a nonzero status
 * becomes an OtelCfException built from the native last-error state. A zero handle held by a
 * wrapper means the wrapper is closed.
 */
package io.opentelemetry.cf.android

import android.util.Log

internal object NativeHelpers {

  /**
   * Replaceable sink for warnings, which defaults to Log.w under the tag OpenTelemetryCf.
   */
  internal var logger: (String) -> Unit = { message -> logWarning(message) }

  private fun logWarning(message: String) {
    Log.w("OpenTelemetryCf", message)
  }

  /**
   * A null native message becomes "unknown error", giving for example "nativeSpanEnd failed:
   * unknown error".
   */
  internal fun nativeFailure(function: String): OtelCfException {
    val code = OtelCfNative.nativeLastErrorCode()
    val message = OtelCfNative.nativeLastErrorMessage() ?: "unknown error"
    return OtelCfException(code, "$function failed: $message")
  }

  internal fun checkStatus(status: Int, function: String) {
    // Status 0 is success, and every other value throws.
    if (status == 0) return
    throw nativeFailure(function)
  }

  internal fun requireHandle(handle: Long, function: String): Long {
    if (handle == 0L) {
      throw nativeFailure(function)
    }
    return handle
  }

  /**
   * HandleState.release() sets the value to 0, so 0 here means close() already ran.
   */
  internal fun requireOpenHandle(handle: Long, typeName: String): Long {
    if (handle == 0L) {
      throw IllegalStateException("$typeName is already closed")
    }
    return handle
  }

  internal fun toDiagnostics(payload: LongArray): Diagnostics {
    // Payload order is fixed, with index i mapping to the i-th field below, so any other size
    // throws IllegalArgumentException.
    require(payload.size == 17) { "unexpected diagnostics payload size: ${payload.size}" }
    return Diagnostics(
      extracted = payload[0],
      extractFailed = payload[1],
      sealed = payload[2],
      sealFailed = payload[3],
      uploadAttempted = payload[4],
      uploadAccepted = payload[5],
      uploadDeduped = payload[6],
      uploadRetryableFailure = payload[7],
      uploadPermanentFailure = payload[8],
      uploadSkippedNoScript = payload[9],
      uploadRetryRequeued = payload[10],
      uploadRetryDroppedBuffer = payload[11],
      uploadRetryThrottled = payload[12],
      uploadRetryAttempted = payload[13],
      uploadRetryScheduled = payload[14],
      spoolFailure = payload[15],
      memoryRefsEvicted = payload[16],
    )
  }
}
