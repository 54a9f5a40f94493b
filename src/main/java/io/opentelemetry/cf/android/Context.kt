/*
 * Wraps a native context built from a traceparent and optional baggage, which is passed as handle
 * 0 when null.
 */
package io.opentelemetry.cf.android

import java.io.Closeable

class Context internal constructor(handle: Long) : Closeable {
  private val handle = NativeHandle(handle, "Context", OtelCfNative::nativeContextFree)

  companion object {
    // The caller still owns the baggage, and this code never closes it.
    fun fromTraceparent(traceparent: String, baggage: Baggage? = null): Context =
      Context(NativeHelpers.requireHandle(
        OtelCfNative.nativeContextFromTraceparent(traceparent, baggage?.getHandle() ?: 0L),
        "nativeContextFromTraceparent",
      ))
  }

  internal fun getHandle(): Long = handle.getHandle()

  override fun close() {
    handle.close()
  }
}
