package io.opentelemetry.cf.android

import java.util.concurrent.atomic.AtomicLong

internal class HandleState(
  initialValue: Long,
  private val typeName: String,
  private val free: (Long) -> Unit,
) {

  private val value = AtomicLong(initialValue)

  /**
   * Throws IllegalStateException after release, because the stored value is then 0.
   */
  fun getValue(): Long = NativeHelpers.requireOpenHandle(value.get(), typeName)

  // Swapping to 0 ensures the native handle is freed at most once.
  fun release(): Boolean {
    val current = value.getAndSet(0L)
    if (current != 0L) {
      free(current)
      return true
    }
    return false
  }
}
