/*
 * Four lifecycle events, declared as a plain enum without data.
 */
package io.opentelemetry.cf.android

enum class LifecycleEvent {
  Foreground,
  Background,
  Shutdown,
  NetworkRestored,
}
