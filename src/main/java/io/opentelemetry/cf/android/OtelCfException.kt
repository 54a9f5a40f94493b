package io.opentelemetry.cf.android

/**
 * Pairs a native error code with a message naming the failing call.
 */
class OtelCfException(val code: Int, override val message: String) : RuntimeException(message)
