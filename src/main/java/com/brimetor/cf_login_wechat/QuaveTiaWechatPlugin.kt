/*
 * Flutter plugin for WeChat login. It forwards any channel method whose name contains "wechat" to
 * WechatAuthHandler, along with the base plugin's context and activity. While attached to an
 * activity, it keeps one lifecycle observer that tells WechatAuthHandler each time the activity
 * resumes. The observer is added on attach and reattach and removed on each kind of detach, so
 * across configuration changes at most one stays registered.
 */
package com.brimetor.cf_login_wechat

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import app.wechat.auth.WechatAuthHandler
import plugin.FlutterBasePlugin
import logging.Logger
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.FlutterLifecycleAdapter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result

class QuaveTiaWechatPlugin :
    FlutterBasePlugin() {

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        super.onAttachedToEngine(binding)
        // channelName is declared further down, but property initializers run at construction, so
        // it is set before the engine attaches.
        channel = MethodChannel(binding.binaryMessenger, channelName)
        channel.setMethodCallHandler(this)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        super.onAttachedToActivity(binding)
        // Replaces any earlier observer with one tied to this activity's lifecycle.
        registerLifecycleObserver(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        super.onDetachedFromActivityForConfigChanges()
        // Dropped here because the activity is being recreated;
        // onReattachedToActivityForConfigChanges adds a new one.
        removeLifecycleObserver()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        super.onReattachedToActivityForConfigChanges(binding)
        registerLifecycleObserver(binding)
    }

    override fun onDetachedFromActivity() {
        super.onDetachedFromActivity()
        removeLifecycleObserver()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            // Substring match, case-sensitive: a method named "loginWechat" would not be routed,
            // but "wechatLogin" would.
            call.method.contains("wechat") -> {
                WechatAuthHandler.handleMethodCall(context, activity, call, result)
            }

            else -> {
                // Method not found,
                result.notImplemented()
            }
        }
    }

    /**
     * Used both as the channel name and as the logging tag.
     */
    private val channelName = "cf_login_wechat"

    private var lifecycleObserver: DefaultLifecycleObserver? = null
    private var lifecycle: Lifecycle? = null

    /**
     * Clears both fields even when nothing was registered, so calling it twice in a row is
     * harmless.
     */
    private fun removeLifecycleObserver() {
        lifecycle?.let { existing ->
            lifecycleObserver?.let { observer ->
                existing.removeObserver(observer)
                Logger.instance.forTag(channelName).log("Old lifecycle observer removed")
            }
        }
        lifecycle = null
        lifecycleObserver = null
    }

    private fun registerLifecycleObserver(binding: ActivityPluginBinding) {

        val activityLifecycle = FlutterLifecycleAdapter.getActivityLifecycle(binding)

        // Removing first keeps an earlier observer from also firing onResume and notifying
        // WechatAuthHandler twice.
        removeLifecycleObserver()

        val newObserver = object : DefaultLifecycleObserver {

            override fun onResume(owner: LifecycleOwner) {
                super.onResume(owner)
                Logger.instance.forTag(channelName).log("Activity resumed, notifying WeChat provider")
                WechatAuthHandler.onActivityResume()
            }
        }
        lifecycleObserver = newObserver
        // Stored alongside the observer so removeLifecycleObserver detaches it from the same
        // lifecycle it was added to.
        lifecycle = activityLifecycle
        activityLifecycle.addObserver(newObserver)
        Logger.instance.forTag(channelName).log("Lifecycle observer registered")
    }

}
