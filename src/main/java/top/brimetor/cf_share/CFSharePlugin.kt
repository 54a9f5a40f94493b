/*
 * Opens a Flutter method channel named "cf_share" and sends each call to a share provider chosen
 * by a keyword in the method name. onAttachedToEngine creates the channel and makes this plugin
 * its handler. onDetachedFromEngine removes the handler. The context and activity given to the
 * providers come from FlutterBasePlugin.
 */
package top.brimetor.cf_share

import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import plugin.FlutterBasePlugin
import top.brimetor.cf_share.douyin.CFShareDouYinFriendProvider

class CFSharePlugin : FlutterBasePlugin() {
  private lateinit var channel: MethodChannel
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    super.onAttachedToEngine(binding)
    channel = MethodChannel(binding.binaryMessenger, "cf_share")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
      return
    }
    // The checks run in this order and match substrings, so a name containing "red" goes to the
    // RedBook provider even if it also holds another keyword.
    if (call.method.contains("red")) {
      CFShareRedBookProvider.handleMethodCall(context, activity, call, result)
      return
    }
    if (call.method.contains("tencent")) {
      CFShareTencentProvider.handleMethodCall(context, activity, call, result)
      return
    }
    if (call.method.contains("wechat")){
      CFShareWechatProvider.handleMethodCall(context, activity, call, result)
      return
    }
    if (call.method.contains("douyin")){
      CFShareDouYinFriendProvider.handleMethodCall(context, activity, call, result)
      return
    }
    result.notImplemented()
  }
}
