/*
 * Routes cf_ali_pay channel calls to CFAliPay. Paying and install checks both need the activity
 * that FlutterBasePlugin provides. Without an activity, pay replies with an error whose details
 * carry a failed PayResult map, while isInstalled replies success with that same map, so the Dart
 * side sees different outcomes. releaseWait and telemetryUpload need no activity and reply
 * success(null) after their work.
 */
package pub.brimetor.top.cf_ali_pay

import android.app.Activity
import androidx.annotation.NonNull
import plugin.FlutterBasePlugin
import galderen.ali.AliLogger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import payment.PayResult

class AliPayPlugin : FlutterBasePlugin() {

    companion object

    private lateinit var channel: MethodChannel

    /** Runs [work] with the attached activity, or [onNull] when no activity is attached. */
    fun withActivity(work: (Activity) -> Unit, onNull: () -> Unit) {
        // Read once into a local so the null check and the call to work see the same activity.
        val current = activity
        if (current != null) {
            work(current)
            return
        }
        onNull()
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        super.onAttachedToEngine(flutterPluginBinding)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_ali_pay")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        AliLogger.log("CfAliPayPlugin onDetachedFromEngine")
        CFAliPay.dispose()
        channel.setMethodCallHandler(null)
    }

    private fun runPay(call: MethodCall, result: Result, activity: Activity) {
        // Hands the Result to CFAliPay; this method does not reply itself.
        CFAliPay.pay(activity, call, result)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        when (call.method) {
            "pay:pay" -> withActivity({ runPay(call, result, it) }, { errorNoActivity(result) })
            "pay:isInstalled" -> withActivity(
                { checkInstalled(result, call, it) },
                { replyNoActivity(result) })

            "pay:releaseWait" -> {
                // orderId is passed as read, so a missing argument arrives as null.
                CFAliPay.releaseWait(call.argument("orderId"))
                result.success(null)
            }

            "pay:telemetryUpload" -> {
                // Acknowledged without doing any work.
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    private fun errorNoActivity(result: Result) {
        result.error(
            "error",
            "No Android activity is attached to the Alipay plugin.",
            PayResult(
                false, 0, "No Android activity is attached to the Alipay plugin."
            ).toMap()
        )
        AliLogger.log("CfAliPayPlugin mContext is null")
    }

    private fun checkInstalled(result: Result, call: MethodCall, activity: Activity) {
        // Replies with whatever CFAliPay.checkInstalled returns for this activity and call.
        result.success(CFAliPay.checkInstalled(activity, call))
    }

    private fun replyNoActivity(result: Result) {
        result.success(
            PayResult(
                false, 0, "No Android activity is attached to the Alipay plugin."
            ).toMap()
        )
        AliLogger.log("CfAliPayPlugin mContext is null")
    }
}
