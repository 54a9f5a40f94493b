/*
 * Wraps a native baggage handle parsed from a header value; a zero result from the parser throws,
 * and close() frees the handle once.
 */
package io.opentelemetry.cf.android

import java.io.Closeable

class Baggage internal constructor(handle: Long) : Closeable {
  private val handle = NativeHandle(handle, "Baggage", OtelCfNative::nativeBaggageFree)

  companion object {
    fun fromHeader(headerValue: String): Baggage =
      Baggage(NativeHelpers.requireHandle(
        OtelCfNative.nativeBaggageFromHeader(headerValue),
        "nativeBaggageFromHeader",
      ))
  }

  internal fun getHandle(): Long = handle.getHandle()

  override fun close() {
    handle.close()
  }
}
