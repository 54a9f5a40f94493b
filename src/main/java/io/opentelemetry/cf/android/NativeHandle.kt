/*
 * Owns one native pointer through HandleState, released by both close() and the finalizer; the
 * atomic swap to zero means only the first release frees it.
 */
package io.opentelemetry.cf.android

import java.io.Closeable

internal class NativeHandle(
  initialValue: Long,
  internal val typeName: String,
  free: (Long) -> Unit,
) : Closeable {

  private val cell = HandleState(
    initialValue = initialValue,
    typeName = typeName,
    free = free,
  )

  internal fun getHandle(): Long = cell.getValue()

  override fun close() {
    cell.release()
  }

  // Safety net for handles that were never closed explicitly.
  protected fun finalize() {
    // Logs only when close() was never called.
    if (cell.release()) {
      NativeHelpers.logger("$typeName was finalized before close(); released native handle as a fallback")
    }
  }
}
