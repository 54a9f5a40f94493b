/*
 * Connects the cf_as_tencent_platform method channel to the GDTAction SDK. An init call configures
 * and starts the SDK from a map of arguments, and after that an activity lifecycle observer logs
 * START_APP on each resume. Engine attachment provides the channel and a weakly held application
 * context, and activity attachment provides the lifecycle the observer listens to. The initialized
 * flag is set only after a successful init and cleared on engine detach, so the observer logs
 * nothing before the SDK has started.
 */
package ad.tencent

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.qq.gdt.action.GDTAction
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference

class TencentPlatformPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel
    /**
     * Held weakly so the plugin does not keep the application context alive; init skips SDK setup
     * if the reference has been cleared.
     */
    private var contextRef: WeakReference<Context>? = null
    private var initialized: Boolean = false
    private var lifecycle: Lifecycle? = null
    private val lifecycleObserver: LifecycleEventObserver =
        LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && initialized) {
                GDTAction.logAction("START_APP")
            }
        }

    /**
     * Returns the binding's lifecycle object unchanged if it is already a Lifecycle. Otherwise it
     * calls a public getLifecycle method by reflection and, only if that throws, reads a declared
     * field named lifecycle. It returns null when both fail, and a getLifecycle result that is not
     * a Lifecycle gives null without trying the field.
     */
    private fun getLifecycleOf(binding: ActivityPluginBinding): Lifecycle? {
        val value = binding.lifecycle
        if (value is Lifecycle) return value
        return runCatching {
            value.javaClass.getMethod("getLifecycle").invoke(value) as? Lifecycle
        }.getOrElse {
            runCatching {
                value.javaClass.getDeclaredField("lifecycle").apply {
                    isAccessible = true
                }.get(value) as? Lifecycle
            }.getOrNull()
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_as_tencent_platform")
        channel.setMethodCallHandler(this)
        contextRef = WeakReference(flutterPluginBinding.applicationContext)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        contextRef = null
        // Reset so the lifecycle observer stops logging once the engine is gone.
        initialized = false
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        lifecycle = getLifecycleOf(binding).also { it?.addObserver(lifecycleObserver) }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // Removed here because the reattach callback adds the observer again, which keeps it from
        // being registered on two lifecycles at once.
        lifecycle?.removeObserver(lifecycleObserver)
        lifecycle = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        lifecycle = getLifecycleOf(binding).also { it?.addObserver(lifecycleObserver) }
    }

    override fun onDetachedFromActivity() {
        lifecycle?.removeObserver(lifecycleObserver)
        lifecycle = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPlatformVersion") {
            result.success("Android ${Build.VERSION.RELEASE}")
        }else if(call.method == "init"){
            if(call.arguments is Map<*, *>){
                val actionSetId: String = call.argument("actionSetId") ?: ""
                var userId: String = call.argument("userId") ?: ""
                val secretKey: String = call.argument("secretKey") ?: ""
                // The SDK starts only when both actionSetId and secretKey are non-empty and the
                // context is still reachable; in every other case the call still ends with
                // success(null) below.
                if(actionSetId.isNotEmpty() && secretKey.isNotEmpty()){
                    contextRef?.get()?.let { context ->
                        GDTAction.setAnidEnable(false)
                        Log.d("myth", "init sdk: $actionSetId")
                        GDTAction.init(context, actionSetId, secretKey)
                        GDTAction.start()
                        // Set before the direct START_APP log so later resume events are logged as
                        // well.
                        initialized = true
                        GDTAction.logAction("START_APP")
                    }
                }
                
                // Runs whether or not the SDK init above ran; for example, a call with only userId
                // sets the ID without starting the SDK.
                if(userId.isNotEmpty()){
                    Log.d("myth", "init setUserUniqueId: $userId")
                    GDTAction.setUserUniqueId(userId)
                }
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
}
