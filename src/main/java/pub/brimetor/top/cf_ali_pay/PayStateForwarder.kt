/*
 * Reports a payment state to Flutter by replying with the PayResult map, adding the
 * cfTelemetrySpanKeys extra when that extra is a List.
 */
package pub.brimetor.top.cf_ali_pay

import galderen.ali.PayStateCallback
import io.flutter.plugin.common.MethodChannel.Result
import payment.PayResult

internal class PayStateForwarder(val result: Result) : PayStateCallback {
    override fun onPayState(payState: PayResult) {
        val map = payState.toMap().toMutableMap()
        val keys = payState.extras["cfTelemetrySpanKeys"]
        if (keys is List<*>) map["cfTelemetrySpanKeys"] = keys
        result.success(map)
    }
}
