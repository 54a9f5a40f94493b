/*
 * Bridges push notification handling between Android and Flutter over the "push/channel" method
 * channel. Code outside the plugin calls the companion's handlers. Offline payloads are stored
 * until Flutter asks for them with "offlinePush:checkJump", while online payloads are forwarded at
 * once as "push:clickMessage" through the channel held in staticChannel. Flutter drives everything
 * else by method name: init, badge count, notification switch state, base URL, user info and a
 * mock push, most of which write to PushReport's store or call PushReport. onAttachedToEngine must
 * run before any call, since it sets the channel and the context that onMethodCall uses.
 */
package app.push2

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import app.badge.BadgeUtils
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import logging.Logger
import app.network.ApiManager
import top.brimetor.push.http.PushHttpConfig
import top.brimetor.push.http.PushReport
import top.brimetor.push.receiver.BrandMessageExtractor
import top.brimetor.push.receiver.CFMiMsgReceiver
import top.brimetor.push.receiver.CFVIVOMsgReceiver

class PushPlugin : FlutterPlugin, MethodCallHandler {
    // The MethodChannel that will the communication between Flutter and native Android
    //
    // This local reference serves to register the plugin with the Flutter Engine and unregister it
    // when the Flutter Engine is detached from the Activity
    lateinit var instanceChannel: MethodChannel
    
    companion object {
        /**
         * Shared so the companion handlers can reach Flutter without a plugin instance; it holds
         * the channel of the most recently attached engine, or null when none is attached.
         */
        @Volatile
        internal var staticChannel: MethodChannel? = null

        
        /**
         * Written by handleOfflineBundle and cleared after "offlinePush:checkJump" answers; unlike
         * staticChannel, it is not volatile.
         */
        var offlineData: String = ""
        
        fun handleOfflineBundle(bundle: Bundle?) {
            Logger.tag("CFPushLog").log("透传的离线 bundle 数据：$bundle")
            // A null bundle is logged and ignored, leaving any earlier offlineData in place;
            // otherwise the extracted payload replaces it, even when that payload is empty.
            bundle ?: return
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                Logger.tag("CFPushLog").log("离线 bundle 数据：key=$key, value=$value")
            }
            offlineData = BrandMessageExtractor.extractPayload(bundle)
            Logger.tag("CFPushLog").log("透传的离线解析过后的数据：$offlineData")
        }
        
        fun handleOnlineBundle(bundle: Bundle?) {
            bundle ?: return
            for (key in bundle.keySet()) {
                val value = bundle.get(key)
                Logger.tag("CFPushLog").log("在线 bundle 数据：key=$key, value=$value")
            }
            val rawData = BrandMessageExtractor.extractPayload(bundle)
            Logger.tag("CFPushLog").log("透传在线解析过后的数据：$rawData")
            // An empty payload is not forwarded. With no engine attached, staticChannel is null
            // and the click is dropped.
            if (TextUtils.isEmpty(rawData)) return
            staticChannel?.invokeMethod("push:clickMessage", rawData)
        }
    }
    
    lateinit var context: Context

    
    // 获取离线推送数据
    fun getOfflinePushData(): String {
        // Returns the first non-blank source in a fixed order: the stored offline bundle payload,
        // then CFMiMsgReceiver's pendingPayload, then CFVIVOMsgReceiver's. The receivers' payloads
        // are not cleared here.
        if (offlineData.isNotBlank()) return offlineData
        if (CFMiMsgReceiver.pendingPayload.isNotBlank()) return CFMiMsgReceiver.pendingPayload
        if (CFVIVOMsgReceiver.pendingPayload.isNotBlank()) return CFVIVOMsgReceiver.pendingPayload
        return ""
    }
    
    // 上报推送 token
    fun registerPushUser(token: String, userID: String) {
        PushReport.reportPushToken(token = token, userID = userID)
    }
    
    // 初始化推送
    fun initPush(context: Context, result: Result) {
        try {
            ApiManager.init(context)
            // Passes needResult as false so the result is answered only once, just below; any
            // exception from init or the state check answers false instead.
            reportNotificationState(context, result, false)
            result.success(true)
        } catch (e: Exception) {
            result.success(false)
        }
    }
    
    // 设置用户信息
    fun setAsyncInfo(call: MethodCall, result: Result) {
        val args = call.arguments
        
        // Arguments must be a map with non-null userID and imId; otherwise Flutter gets false and
        // nothing is stored.
        if (args !is Map<*, *>) {
            result.success(false)
            return
        }
        
        val userID = args["userID"] ?: run {
            result.success(false)
            return
        }
        
        val imId = args["imId"] ?: run {
            result.success(false)
            return
        }
        
        // The user ID is stored before the token report, and imId is what gets reported as the
        // push token.
        PushReport.store.putString("user_id", userID.toString())
        registerPushUser(imId.toString(), userID.toString())
        result.success(true)
    }
    
    // 上报通知开关状态
    fun reportNotificationState(context: Context, result: Result, needResult: Boolean = true) {
        val manager = NotificationManagerCompat.from(context)
        val enabled = manager.areNotificationsEnabled()
        // Stores the current switch state on every call, whether or not the caller wants the
        // result.
        PushReport.store.putBoolean("pushState", enabled)
        if (needResult) result.success(enabled)
    }
    
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        instanceChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "push/channel")
        instanceChannel.setMethodCallHandler(this)
        // Each attach replaces staticChannel, so with several engines, push clicks go to the last
        // one attached.
        staticChannel = instanceChannel
        context = flutterPluginBinding.applicationContext
    }
    
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            // 初始化推送
            "push:init" -> {
                initPush(context, result)
            }
            
            // 角标
            "push:setBadge" -> {
                // Arguments must be an Int; any other type makes the cast throw before a result is
                // sent.
                BadgeUtils.setBadge(context, call.arguments as Int)
                result.success(true)
            }
            
            // 通知开关状态
            "push:switch_state" -> {
                reportNotificationState(context, result)
            }
            
            // 检查是否跳转
            "offlinePush:checkJump" -> {
                // Answers first, then clears offlineData, so a later check returns a receiver's
                // pending payload if there is one, or an empty string.
                result.success(getOfflinePushData())
                offlineData = ""
            }
            
            "push:base_url" -> {
                // Null arguments become the text "null" through toString.
                PushHttpConfig.baseUrl = call.arguments.toString()
                result.success(true)
            }
            
            // 异步信息
            "push:async_info" -> setAsyncInfo(call, result)
            
            // 模拟推送
            "push:mock_push" -> {
                PushReport.sendMockPush()
                result.success(true)
            }
            
            else -> {
                result.notImplemented()
            }
        }
    }
    
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        
        instanceChannel.setMethodCallHandler(null)
        // Clears the shared channel only if it is still this plugin's, so detaching an older
        // engine does not cut off the channel of a newer one.
        if (staticChannel === instanceChannel) {
            staticChannel = null
        }
    }
}
