/*
 * Bridges the cf_wechat_pay method channel to WechatPayHandler. It keeps the application context
 * from the engine binding and routes pay:isInstalled and pay:pay through withContext, which runs
 * the handler path when the context is set and an error reply when it is null. pay:releaseWait and
 * pay:telemetryUpload reply null at once, the former after releasing a pending result for the
 * given order id. On detach, pending results are released before the handler is cleared.
 */
package app.pay

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import payment.PayResult
import wechatpay.WechatPayHandler
import wechatpay.WechatPayLogger

/** GaldeRenPlugin */
class GaldeRenPlugin : FlutterPlugin, MethodCallHandler {

    private lateinit var channel : MethodChannel
    private var appContext: Context? = null
    /**
     * The error details are the plain value false, unlike the pay error, which sends a map.
     */
    private fun replyIsInstalledContextUnavailable(result: MethodChannel.Result) {
        result.error(
            "context is null",
            "The WeChat Pay application context is unavailable.",
            false
        )
    }

    private fun replyIsInstalled(
        result: MethodChannel.Result,
        call: MethodCall,
        context: Context,
    ) {
        result.success(WechatPayHandler.checkInstalled(context, call))
    }

    private fun replyPayContextUnavailable(result: MethodChannel.Result) {
        // The details are a failed PayResult with code -100000, turned into a map by toMap.
        result.error(
            "error",
            "The WeChat Pay application context is unavailable.",
            PayResult(
                false,
                -100000,
                "The WeChat Pay application context is unavailable."
            ).toMap()
        )
        WechatPayLogger.logInfo("CfAliPayPlugin mContext is null")
    }

    private fun pay(
        call: MethodCall,
        result: MethodChannel.Result,
        context: Context,
    ) {
        // Nothing is replied here. The result object is handed to WechatPayHandler to complete.
        WechatPayHandler.pay(context, call, result)
    }

    fun withContext(
        notNull: (Context) -> Unit,
        onNull: () -> Unit
    ) {
        // Exactly one branch runs. The let block yields Unit, which is non-null, so the elvis
        // branch fires only when appContext is null.
        appContext?.let { notNull.invoke(it) } ?: onNull()
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        appContext = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_wechat_pay")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "pay:telemetryUpload" -> result.success(null)
            // Ends a wait whose WeChat answer never came: the waiting pay call gets "unknown".
            "pay:releaseWait" -> {
                // If the call has no orderId argument, argument returns null and that null is what
                // gets passed on.
                WechatPayHandler.releasePendingResult(call.argument("orderId"))
                result.success(null)
            }
            "pay:isInstalled" -> withContext(
                { context -> replyIsInstalled(result, call, context) },
                { replyIsInstalledContextUnavailable(result) },
            )
            "pay:pay" -> withContext(
                { context -> pay(call, result, context) },
                { replyPayContextUnavailable(result) },
            )
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        WechatPayHandler.releasePendingResult()
        channel.setMethodCallHandler(null)
    }
}
