/*
 * Exposes the handler on the cf_login_tencent method channel. Calls whose names contain "tencent"
 * go to TencentAuthHandler, together with the context and activity inherited from
 * FlutterBasePlugin, and all other calls get notImplemented.
 */
package brimetor.login.tencent

import plugin.FlutterBasePlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TencentLoginPlugin : FlutterBasePlugin() {
    /**
     * Assigned in onAttachedToEngine, which must run before onDetachedFromEngine reads it.
     */
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        super.onAttachedToEngine(binding)
        channel = MethodChannel(binding.binaryMessenger, "cf_login_tencent")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // This is a substring test, so a name like tencent:share also reaches the handler, which
        // then answers notImplemented.
        if (call.method.contains("tencent")) {
            TencentAuthHandler.handleCall(
                context,
                activity,
                call,
                result
            )
        } else {
            result.notImplemented()
        }
    }
}
