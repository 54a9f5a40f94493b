/*
 * Connects one Flutter method channel to native Android handlers. onAttachedToEngine creates the
 * channel, installs this object as its handler and hands the channel to AppLifecycleDetector.
 * Incoming calls are routed by method-name prefix to the widget, path, permission and push
 * handlers, and the remaining names are answered inline. The activity callbacks keep
 * activityBinding current, so the permission and push handlers receive the current activity or
 * null. Activity results go to PermissionPlugin. The engine attach must come first, because the
 * later callbacks read the lateinit channel.
 */
package app.flutter

import android.content.Intent
import android.net.Uri
import app.lifecycle.AppLifecycleDetector
import app.lifecycle.UsageTracker
import app.oaid.OaidCertUpdater
import app.privacy.PrivacyManager
import app.push.PushMethodHandler
import app.storage.SharedStorage
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import permission.PermissionPlugin
import top.brimetor.App
import widget.AppWidgetBridge

class FlutterPluginBridge : FlutterPlugin, MethodChannel.MethodCallHandler,
    ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * Set only in onAttachedToEngine; onAttachedToActivity and onDetachedFromEngine read it and
     * would throw UninitializedPropertyAccessException if it were not yet set.
     */
    lateinit var channel: MethodChannel
    /**
     * Null between a detach and the next attach, and handlers then receive a null activity.
     */
    var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "fplugin.base/channel")
        channel.setMethodCallHandler(this)
        AppLifecycleDetector.apply {
            initialize(App.getApp())
            registerChannel(channel)
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Prefixes are matched ignoring case, so "Path:get" still goes to SharedStorage, and each
        // handler receives the full method name, prefix included.
        when {
            call.method.startsWith("widgetkit:", true) -> {
                AppWidgetBridge.onMethodCall(call, result)
            }

            call.method.startsWith("path:", true) -> {
                SharedStorage.handlePathCall(call, result)
            }

            call.method.startsWith("permission:", true) -> {
                PermissionPlugin.instance.handleMethodCall(activityBinding?.activity, call, result)
            }

            call.method.startsWith("push:", true) -> {
                PushMethodHandler.onMethodCall(activityBinding?.activity, call, result)
            }

            else -> {
                // Unlike the prefixes above, these names must match exactly, case included.
                when (call.method) {
                    "initOK" -> {
                        PrivacyManager.init(App.getApp())
                        result.success(true)
                    }

                    "isAgreePrivacy" -> {
                        result.success(PrivacyManager.isPrivacyAgreed())
                    }

                    "agreePrivacy" -> {
                        PrivacyManager.onPrivacyAgreed()
                        // Reports the flag read back after agreeing rather than assuming true.
                        result.success(PrivacyManager.isPrivacyAgreed())
                    }
                    // 重写证书
                    "updateOAIDCert" -> {
                        val cert = call.arguments<String?>()
                        // Null, empty or whitespace-only arguments skip the update but still
                        // answer true.
                        if (!cert.isNullOrBlank()) {
                            OaidCertUpdater.updateCert(cert)
                        }
                        result.success(true)
                    }

                    // 加入群聊

                    "joinGroup" -> {
                        val groupUrl = call.arguments<Any?>()
                        // A missing or non-string argument answers false, and return leaves
                        // onMethodCall without reaching the launch.
                        if (groupUrl !is String) {
                            result.success(false)
                            return
                        }

                        try {
                            // No action or component is set, so the target is resolved from the
                            // URI alone; NEW_TASK is required because the launch uses the
                            // application context, not an activity.
                            val intent = Intent().apply {
                                this.data = Uri.parse(groupUrl)
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            App.getApp().startActivity(intent)
                            result.success(true)
                        } catch (e: Exception) {
                            result.success(false)
                        }
                    }

                    // APP总使用时长
                    "app_use_duration" -> {
                        result.success(UsageTracker.getAppUseDuration())
                    }

                    else -> {
                        // Unknown names surface on the Dart side as MissingPluginException.
                        result.notImplemented()
                    }
                }
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        activityBinding?.addActivityResultListener(this)
        // Runs on the first attach only; onReattachedToActivityForConfigChanges does not repeat
        // it.
        AppLifecycleDetector.onEngineAttached(channel)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // The listener is removed before the binding is dropped, so the outgoing activity no
        // longer calls back into this object.
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        activityBinding?.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        AppLifecycleDetector.unregisterChannel(channel)
        // Clearing the handler stops any further calls from reaching this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The returned flag says whether PermissionPlugin consumed the result; false leaves it for
        // other listeners.
        return PermissionPlugin.instance.onActivityResult(requestCode, resultCode, data)
    }
}
