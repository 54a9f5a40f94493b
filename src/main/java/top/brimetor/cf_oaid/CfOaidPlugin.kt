/*
 * Flutter plugin that, when Dart calls "syncOaid", looks up device advertising ids on a background
 * dispatcher and later pushes them back to Dart through a "syncOaidResult" call on the same
 * channel. The Dart call is answered with true at once, so the ids arrive asynchronously. The
 * channel, a weak application context and a coroutine scope are created on engine attach and torn
 * down on detach.
 */
package top.brimetor.cf_oaid

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class CfOaidPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Cleared on detach; a lookup that then finds no context ends without sending anything.
     */
    private var contextRef: WeakReference<Context>? = null
    /**
     * Built with a SupervisorJob, so one failed launched lookup does not cancel the others.
     */
    private lateinit var pluginScope: CoroutineScope

    private fun sendOaidResultToFlutter(oaid: String, vaid: String, aaid: String) {
        // Hopped onto the main thread because channel calls must run there, while the callback may
        // arrive on any thread.
        pluginScope.launch(Dispatchers.Main) {
            channel.invokeMethod(
                "syncOaidResult", mapOf(
                    "oaid" to oaid,
                    "vaid" to vaid,
                    "aaid" to aaid,
                )
            )
        }
    }

    /**
     * Ends with no reply to Dart when the context is gone or oaidCert is absent or not text; any
     * thrown error is logged rather than propagated.
     */
    private suspend fun syncDeviceInfoInner(call: MethodCall) {
        runCatching {
            // Arguments that are not a map act as an empty map, which then fails the oaidCert
            // check.
            val map = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
            val context = contextRef?.get() ?: return
            val oaidCert = (map["oaidCert"] as? CharSequence)?.toString() ?: return
            // Missing ids are reported to Flutter as empty strings
            updateOAIDInfo(context, oaidCert, object : OAIDCallback {
                override fun onResult(oaid: String?, vaid: String?, aaid: String?) {
                    sendOaidResultToFlutter(oaid ?: "", vaid ?: "", aaid ?: "")
                }
            })
        }.onFailure {
            logging.Logger.tag("OAIDHelper").e(it.stackTraceToString())
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        contextRef = WeakReference(flutterPluginBinding.applicationContext)
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_oaid")
        pluginScope = CoroutineScope(SupervisorJob().plus(Dispatchers.Main))
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        contextRef = null
        channel.setMethodCallHandler(null)
        // Pending lookups stop here; the next attach makes a new scope.
        pluginScope.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "syncOaid" -> {
                pluginScope.launch(Dispatchers.IO) {
                    syncDeviceInfoInner(call)
                }
                // True only means the lookup was started, not that any id was found.
                result.success(true)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Activity hooks do nothing; the plugin needs only the application context.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {

    }

    override fun onDetachedFromActivity() {

    }
}
