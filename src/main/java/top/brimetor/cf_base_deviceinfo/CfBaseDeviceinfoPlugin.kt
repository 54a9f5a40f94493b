/*
 * Serves the Flutter method channel "cf_base_deviceinfo", which handles two calls: one replies
 * with the Android release string, and one syncs device info. onAttachedToEngine must run before
 * any call, because it sets the context, the coroutine scope and the channel handler.
 * onDetachedFromEngine cancels the scope and removes the handler. A sync runs on the IO
 * dispatcher: it migrates an old device ID if one is passed, saves device info under a default
 * channel, and then replies true or false on the main dispatcher.
 */
package top.brimetor.cf_base_deviceinfo

import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import logging.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** CfBaseDeviceinfoPlugin */
class CfBaseDeviceinfoPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * These three lateinit fields are assigned only in onAttachedToEngine, so reading any of them
     * before attach throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private lateinit var mContext: Context
    private lateinit var pluginScope: CoroutineScope

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        mContext = flutterPluginBinding.applicationContext
        // SupervisorJob keeps one failing sync from cancelling the other syncs launched in this
        // scope.
        pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_base_deviceinfo")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Plugin detached; plugin-owned coroutine scope should be cancelled
        // to avoid leaking work and coroutines past the plugin lifecycle.
        pluginScope.cancel("cancelled due to detaching the engine")
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            call.method == "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }

            call.method == "syncDeviceInfo" -> {
                // The handler returns at once, and the reply is sent later from
                // syncDeviceInfoInner.
                pluginScope.launch(Dispatchers.IO) {
                    syncDeviceInfoInner(call, result)
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    private suspend fun syncDeviceInfoInner(
        call: MethodCall,
        result: Result,
    ) {
        try {
            // Null or non-map arguments become an empty map, so the sync still runs with no old ID
            // and the "unknown" channel.
            val args = call.arguments as? Map<String, Any> ?: emptyMap()

            // 迁移旧设备ID
            (args["oldDeviceId"] as? CharSequence)?.toString()?.let { oldId ->
                DeviceInfo.migrateDeviceId(oldId)
            }

            // 保存设备信息
            val defaultChannel = (args["defaultChannel"] as? CharSequence)?.toString().takeIf { !it.isNullOrBlank() } ?: "unknown"
            // defaultChannel falls back to "unknown" when the argument is missing, not text, empty
            // or whitespace; for example, "  " gives "unknown".
            DeviceInfo.saveDeviceInfo(mContext, defaultChannel)

            // The reply is sent on Dispatchers.Main because Flutter results are answered on the
            // platform thread.
            withContext(Dispatchers.Main) {
                result.success(true)
            }
        } catch (e: Throwable) {
            // Any throwable from migration or saving is logged and reported as false instead of an
            // error, so the Dart side always gets a boolean.
            Logger.tag(TAG).e(e.stackTraceToString())
            withContext(Dispatchers.Main) {
                result.success(false)
            }
        }
    }

    companion object {
        private const val TAG = "CfBaseDeviceinfoPlugin"
    }
}
