/*
 * Wraps a native span handle and forwards each setter to native code, turning a nonzero status
 * into OtelCfException; setters return this for chaining. Ending and freeing are separate steps:
 * end() ends the span natively, close() frees the handle, and finish() does both. Any call after
 * close() throws IllegalStateException from getHandle().
 */
package io.opentelemetry.cf.android

import java.io.Closeable

class Span internal constructor(handle: Long) : Closeable {
  private val handle = NativeHandle(handle, "Span", OtelCfNative::nativeSpanFree)

  /**
   * Set only after the native end succeeds, so a failed end can be retried and a repeated end()
   * makes no native call.
   */
  private var ended = false

  internal fun getHandle(): Long = handle.getHandle()

  /**
   * A null traceparent from native code throws with the last native error.
   */
  fun getTraceparent(): String =
    OtelCfNative.nativeSpanGetTraceparent(getHandle())
      ?: throw NativeHelpers.nativeFailure("nativeSpanGetTraceparent")

  /**
   * The returned Context owns its own handle and must be closed separately from the span.
   */
  fun getContext(): Context =
    Context(NativeHelpers.requireHandle(
      OtelCfNative.nativeSpanGetContext(getHandle()),
      "nativeSpanGetContext",
    ))

  fun setStatusOk(): Span {
    NativeHelpers.checkStatus(OtelCfNative.nativeSpanSetStatusOk(getHandle()), "nativeSpanSetStatusOk")
    return this
  }

  fun setStatusError(message: String): Span {
    NativeHelpers.checkStatus(OtelCfNative.nativeSpanSetStatusError(getHandle(), message), "nativeSpanSetStatusError")
    return this
  }

  fun addEvent(name: String): Span {
    NativeHelpers.checkStatus(OtelCfNative.nativeSpanAddEvent(getHandle(), name), "nativeSpanAddEvent")
    return this
  }

  fun setAttributeBool(key: String, value: Boolean): Span {
    NativeHelpers.checkStatus(OtelCfNative.nativeSpanSetAttributeBool(getHandle(), key, value), "nativeSpanSetAttributeBool")
    return this
  }

  fun setAttributeI64(key: String, value: Long): Span {
    NativeHelpers.checkStatus(OtelCfNative.nativeSpanSetAttributeI64(getHandle(), key, value), "nativeSpanSetAttributeI64")
    return this
  }

  /**
   * Widens to Long, so for example 7 is sent as 7L through the I64 setter.
   */
  fun setAttributeInt(key: String, value: Int): Span = setAttributeI64(key, value.toLong())

  fun setAttributeF64(key: String, value: Double): Span {
    NativeHelpers.checkStatus(OtelCfNative.nativeSpanSetAttributeF64(getHandle(), key, value), "nativeSpanSetAttributeF64")
    return this
  }

  fun setAttributeString(key: String, value: String): Span {
    NativeHelpers.checkStatus(OtelCfNative.nativeSpanSetAttributeString(getHandle(), key, value), "nativeSpanSetAttributeString")
    return this
  }

  fun setAttributeStringArray(key: String, value: Array<String>): Span {
    NativeHelpers.checkStatus(OtelCfNative.nativeSpanSetAttributeStringArray(getHandle(), key, value), "nativeSpanSetAttributeStringArray")
    return this
  }

  /**
   * Copies the list into an array for the array setter.
   */
  fun setAttributeStringList(key: String, value: List<String>): Span = setAttributeStringArray(key, value.toTypedArray())

  fun end() {
    if (ended) return
    NativeHelpers.checkStatus(OtelCfNative.nativeSpanEnd(getHandle()), "nativeSpanEnd")
    ended = true
  }

  /**
   * close() runs even when end() throws, so the handle is freed either way.
   */
  fun finish() {
    try {
      end()
    }
    finally {
      close()
    }
  }

  override fun close() {
    handle.close()
  }
}
