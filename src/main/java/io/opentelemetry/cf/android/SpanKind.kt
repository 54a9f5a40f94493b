/*
 * Span kinds, each with the integer code sent to native span creation.
 */
package io.opentelemetry.cf.android

enum class SpanKind(internal val rawValue: Int) {
  Internal(0),
  Server(1),
  Client(2),
  Producer(3),
  Consumer(4),
}
