/*
 * Connects the Flutter method channel "cf_base_analysis" to CFAnalysisHelper and EventTracker.
 * Attaching to the engine creates the channel, registers this object as its handler and passes the
 * channel to the helper. Detaching undoes both steps. Each incoming call is routed by its method
 * name, reads its arguments from the call, and is answered at once. Unknown names get
 * notImplemented.
 */
package top.brimetor.cf_base_analysis

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import top.brimetor.cf_base_analysis.tech.EventTracker
import java.util.LinkedHashMap

/** CfBaseAnalysisPlugin */
class CfBaseAnalysisPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Non-null only between onAttachedToEngine and onDetachedFromEngine.
     */
    private var channel: MethodChannel? = null
    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "cf_base_analysis")
        channel?.setMethodCallHandler(this)
        CFAnalysisHelper.instance.bindChannel(channel)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // user_id is read for every method and becomes "" when absent, so the track, userSet and
        // userId_set branches never pass null.
        val user = call.argument<String>("user_id") ?: ""
        when (call.method) {
            "analysis:init" -> {
                CFAnalysisHelper.instance.ensureInitialized()
                result.success(true)
            }
            "analysis:event" -> {
                // A missing "ev" becomes "", while a missing "arg" is passed on as null.
                CFAnalysisHelper.instance.recordEvent(
                    call.argument<String>("ev") ?: "",
                    call.argument<Map<String, Any?>>("arg")
                )
                result.success(true)
            }
            "analysis:track" -> {
                CFAnalysisHelper.instance.recordUserEvent(
                    user,
                    call.argument<String>("ev") ?: "",
                    call.argument<Map<String, Any?>>("arg")
                )
                result.success(true)
            }
            "analysis:trackT" -> {
                // Null values are filtered out before the cast, so {a=1, b=null} reaches
                // EventTracker as {a=1}, and a missing arg becomes an empty map.
                EventTracker.track(
                    call.argument<String>("ev") ?: "",
                    (call.argument<Map<String, Any?>>("arg") ?: mapOf<String, Any?>()).filterValues { it != null } as Map<String, Any>
                )
                result.success(true)
            }
            "analysis:userSet" -> {
                CFAnalysisHelper.instance.recordUserProperties(
                    user,
                    call.argument<Map<String, Any?>>("arg") ?: LinkedHashMap<String, Any?>()
                )
                result.success(true)
            }
            "analysis:distinctID_get" -> result.success(CFAnalysisHelper.instance.getDeviceId())
            "analysis:userId_set" -> {
                CFAnalysisHelper.instance.setUserId(user)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // The handler is cleared and the helper unbound before the field is dropped, so the helper
        // keeps no reference to a detached channel.
        channel?.setMethodCallHandler(null)
        CFAnalysisHelper.instance.bindChannel(null)
        channel = null
    }
}
