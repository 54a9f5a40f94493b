/*
 * Bridges the Dart channel cf_tencent to TencentInstance, and initQQ hands the app id over to it.
 * Once the plugin is attached to an activity, every resume of that activity calls cancelPending.
 * Every activity result is passed to TencentInstance.onActivityResult. onAttachedToEngine must run
 * first, because it assigns the lateinit channel that onDetachedFromEngine later uses.
 */
package top.brimetor.cf_tencent

import android.os.Build
import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.embedding.engine.plugins.lifecycle.HiddenLifecycleReference
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import plugin.FlutterBasePlugin

class CfTencentPlugin : FlutterBasePlugin() {

    private lateinit var channel: MethodChannel

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
            "initQQ" -> {
                // The argument must be a non-null String app id; any other value makes the cast
                // throw before success is sent.
                val appId = call.arguments as String
                TencentInstance.initTencent(context, appId)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        super.onAttachedToEngine(flutterPluginBinding)
        // This name must match the channel name used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.getBinaryMessenger(), "cf_tencent")
        channel.setMethodCallHandler(this);
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the channel field keeps its value.
        channel.setMethodCallHandler(null);
    }

    override fun onAttachedToActivity(@NonNull binding: ActivityPluginBinding) {
        super.onAttachedToActivity(binding)
        (binding.lifecycle as HiddenLifecycleReference)
            .lifecycle
            .addObserver(object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    super.onResume(owner)
                    // Runs on every resume of the host activity's lifecycle, not only after a QQ
                    // call.
                    TencentInstance.cancelPending()
                }
            })
        // The listener returns what TencentInstance.onActivityResult returns, and Flutter uses
        // that to decide whether the result was consumed.
        binding.addActivityResultListener { requestCode, resultCode, data ->
            TencentInstance.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * A configuration change supplies a new binding, so both hooks are registered again on it.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        super.onReattachedToActivityForConfigChanges(binding)
        (binding.lifecycle as HiddenLifecycleReference)
            .lifecycle
            .addObserver(object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    super.onResume(owner)
                    TencentInstance.cancelPending()
                }
            })

        binding.addActivityResultListener { requestCode, resultCode, data ->
            TencentInstance.onActivityResult(requestCode, resultCode, data)
        }
    }
}
