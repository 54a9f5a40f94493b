/*
 * Builds a trace request from a Flutter MethodCall by reading operation, request_id, traceparent,
 * baggage and attributes from the call's argument map; parse falls back field by field instead of
 * throwing.
 */
package top.brimetor.cf_login.trace

import io.flutter.plugin.common.MethodCall

data class QuaveTiaNativeTraceRequest(
    val operation: String,
    val requestId: String?,
    val traceparent: String?,
    val baggage: String?,
    val attributes: Map<String, Any?>,
) {
    companion object {
        fun parse(call: MethodCall): QuaveTiaNativeTraceRequest {
            // Arguments that are not a map become null, so operation falls back to the method
            // name, the strings to null and attributes to an empty map; attribute keys are
            // stringified, e.g. 1 becomes "1".
            val arguments = call.arguments as? Map<*, *>
            return QuaveTiaNativeTraceRequest(
                operation = arguments?.get("operation") as? String ?: call.method,
                requestId = arguments?.get("request_id") as? String,
                traceparent = arguments?.get("traceparent") as? String,
                baggage = arguments?.get("baggage") as? String,
                attributes = (arguments?.get("attributes") as? Map<*, *>)
                    ?.entries
                    ?.associate { (key, value) -> key.toString() to value }
                    .orEmpty(),
            )
        }
    }
}
