/*
 * Registers a Flutter method channel named cf_login_sso and passes every incoming call, along with
 * the application context and the channel, to OneClickLoginHandler.handleMethodCall. Both lateinit
 * fields are set only in onAttachedToEngine, so a call that reaches onMethodCall before attachment
 * would throw. Detaching clears the handler but keeps the fields.
 */
package quavetia.sso

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter plugin for the cf_login_sso method channel
 */
class LoginSsoPlugin: FlutterPlugin, MethodCallHandler {
    lateinit var channel : MethodChannel
    lateinit var mContext: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_login_sso")
        channel.setMethodCallHandler(this)
        mContext = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        OneClickLoginHandler.handleMethodCall(mContext, channel, call, result)
    }
}
