/*
 * Bridges the device checker to Flutter: it answers two Dart queries about developer mode and USB
 * debugging from DeviceFlags. When attached, it installs a callback that sends each checker
 * message to Dart as "checker_call". Installing that callback also flushes any callbacks queued in
 * CFDeviceChecker before the engine attached.
 */
package com.brimetor.cf_device_checker

import device.DeviceFlags
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class CfDeviceCheckerPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "cf_safe_device_checker")
        channel.setMethodCallHandler(this)
        // Each attach replaces the global result, so messages go to whichever engine attached
        // last.
        CFDeviceChecker.setCheckerResult(object : CheckerCallback {
            override fun call(result: String) {
                channel.invokeMethod("checker_call", result)
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "devModeEnable" -> result.success(DeviceFlags.isDevModeEnabled())
            "usbDebug" -> result.success(DeviceFlags.isUsbDebugEnabled())
            else -> result.notImplemented()
        }
    }
}
