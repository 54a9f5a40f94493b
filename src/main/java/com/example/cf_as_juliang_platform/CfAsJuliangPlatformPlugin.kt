/*
 * Flutter plugin that reports to the BDConvert conversion SDK when Dart calls "report", and
 * returns the Android release on "getPlatformVersion". The application is captured at engine
 * attach and the activity at activity attach. "report" starts the SDK with the activity if one is
 * still held, otherwise without it and with an explicit launch event. The activity reference is
 * set once and not changed by later attach or detach events.
 */
package com.example.cf_as_juliang_platform

import android.app.Activity
import android.app.Application
import android.os.Build
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/** CfAsJuliangPlatformPlugin */
class CfAsJuliangPlatformPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /**
     * Stays null if the application context is not an Application; then "report" does no SDK work
     * but still succeeds.
     */
    private var application: Application? = null
    private lateinit var channel: MethodChannel
    /**
     * Weak so the plugin does not keep a destroyed activity alive; get() may return null later.
     */
    private var activityRef: WeakReference<Activity>? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
    }

    override fun onDetachedFromActivity() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    }

    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_as_juliang_platform")
        channel.setMethodCallHandler(this)
        application = flutterPluginBinding.applicationContext as? Application
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                // For example "Android 14" on a device whose release string is "14".
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "report" -> {
                application?.let {
                    // init juliang sdk
                    // init sdk
                    val config = BDConvertConfig()
                    config.enableLog = true
                    config.enableIPFetch = false // 禁止主动上报ip
                        // With an activity, the SDK is given it and sends its launch event itself.
                        val activity = activityRef?.get()
                        if (activity != null) {
                            // Launching on Dispatchers.Main queues the init, so it runs after this
                            // handler has already returned success.
                            MainScope().launch(Dispatchers.Main) {
                                BDConvert.init(it, config, activity)
                            }
                        } else {
                            // Without an activity, the automatic launch event is turned off and
                            // sent by hand right after init.
                            config.autoSendLaunchEvent = false
                            BDConvert.init(it, config)
                            // send launch event
                            BDConvert.sendLaunchEvent(it)
                        }
                }
                // Replies with an empty string whether or not the SDK was started, so Dart cannot
                // tell the two cases apart.
                result.success("")
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
