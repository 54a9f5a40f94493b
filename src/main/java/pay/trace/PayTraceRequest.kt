/*
 * Holds the payment and tracing fields passed from a Flutter method call, and parses them from
 * that call. fromCall reads each field from the call's argument map. Missing or wrongly typed
 * values become null or the default, and any exception yields a minimal request.
 */
package pay.trace

import io.flutter.plugin.common.MethodCall

data class PayTraceRequest(
    val payType: String,
    val traceparent: String? = null,
    val baggage: String? = null,
    val telemetryEnabled: Boolean = false,
    val stepStart: Int = 0,
    val orderId: String? = null,
    val productId: String? = null,
    val biz: String? = null,
    val userId: String? = null,
    val productType: String? = null,
    val channelName: String? = null,
    val methodName: String? = null,
) {
    /**
     * Replaces the generated data-class string: it lists every field and labels telemetryEnabled
     * as "enabled".
     */
    override fun toString(): String {
        return "CfNativePayTraceRequest(payType=$payType, traceparent=$traceparent, baggage=$baggage, " +
            "enabled=$telemetryEnabled, stepStart=$stepStart, orderId=$orderId, productId=$productId, " +
            "biz=$biz, userId=$userId, productType=$productType, channelName=$channelName, " +
            "methodName=$methodName)"
    }

    companion object Parser {
        fun fromCall(call: MethodCall, payType: String, channelName: String): PayTraceRequest {
            return runCatching {
                // Arguments that are not a map, including null, become an empty map, so every
                // field takes its default. The cast does not check the key or value types.
                val args = call.arguments as? Map<String, Any?> ?: emptyMap<String, Any?>()

                PayTraceRequest(
                    payType = payType,
                    traceparent = args["traceparent"] as? String,
                    baggage = args["baggage"] as? String,
                    telemetryEnabled = args["telemetryEnabled"] as? Boolean ?: false,
                    stepStart = (args["cfTelemetryStepStart"] as? Number)?.toInt() ?: 0,
                    orderId = args["orderId"] as? String ?: args["tradeNo"] as? String,
                    productId = args["productId"] as? String,
                    biz = args["biz"] as? String,
                    userId = args["userId"] as? String,
                    productType = args["productType"]?.toString(),
                    channelName = channelName,
                    methodName = call.method,
                )
            }.getOrElse {
                // Any exception during parsing yields a minimal request with telemetry disabled,
                // so fromCall never throws.
                PayTraceRequest(payType = payType, channelName = channelName, methodName = call.method)
            }
        }
    }
}
