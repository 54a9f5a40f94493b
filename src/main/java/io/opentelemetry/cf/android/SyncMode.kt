/*
 * Sync modes, with integer codes passed when configuring the runtime.
 */
package io.opentelemetry.cf.android

enum class SyncMode(internal val rawValue: Int) {
  Buffered(0),
  Strict(1),
}
