/*
 * Starts spans from a native tracer handle under an optional parent Context, which is passed as 0
 * when null.
 */
package io.opentelemetry.cf.android

import java.io.Closeable

class Tracer internal constructor(handle: Long) : Closeable {
  private val handle = NativeHandle(handle, "Tracer", OtelCfNative::nativeTracerFree)

  internal fun getHandle(): Long = handle.getHandle()

  fun startSpan(name: String, kind: SpanKind, context: Context?): Span =
    Span(NativeHelpers.requireHandle(
      OtelCfNative.nativeTracerStartSpan(getHandle(), context?.getHandle() ?: 0L, name, kind.rawValue),
      "nativeTracerStartSpan",
    ))

  /**
   * Sets no status itself, so the block must call setStatusOk or setStatusError. finish() runs on
   * return, exception or cancellation.
   */
  suspend fun <T> runWithinSpanAsync(
    name: String,
    kind: SpanKind,
    context: Context?,
    block: suspend (Span) -> T,
  ): T {
    val span = startSpan(name, kind, context)
    try {
      return block(span)
    }
    finally {
      span.finish()
    }
  }

  override fun close() {
    handle.close()
  }
}
