package telvadex

import android.util.Log

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** TelvaDexPlugin */
class TelvaDexPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d("myth","xxx=>onAttachedToEngine: ")
    // The channel name must match the one the Dart side opens, or calls never arrive.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_upload")
    channel.setMethodCallHandler(this)
  }


  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    val activity= binding.activity
    // Audits need an Android Context. CosAuditor keeps only a weak reference, so the Activity is
    // never kept alive by it.
    CosAuditor.setContext(activity)

  }

  /**
   * The weak reference stays in place across configuration changes and is replaced by the
   * recreated Activity on reattach.
   */
  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    CosAuditor.setContext(binding.activity)
  }

  override fun onDetachedFromActivity() {
    // With the context cleared, createService returns null and new audit calls start no request.
    CosAuditor.clearContext()
  }


  override fun onMethodCall(call: MethodCall, result: Result) {
    // Each handler keeps the result and answers it later from an SDK callback, or at once when
    // the arguments do not parse or no context is set.
    when (call.method) {
      "upload:check_txt" -> {
        CosAuditor.checkText(call.arguments, result)
      }
      "upload:start_check_batch" -> {
        CosAuditor.checkImageBatch(call.arguments, result)
      }
      "upload:start_check" -> {
        CosAuditor.checkImage(call.arguments, result)
      }
      else -> {
        result.notImplemented()
      }
    }

  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }



  companion object {
  }


}
