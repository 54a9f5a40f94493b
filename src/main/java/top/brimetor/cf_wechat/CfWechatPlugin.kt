/*
 * Lets Dart open a WeChat mini program over the "cf_wechat" method channel. Attaching to the
 * engine creates the channel and registers this object as its handler. onMethodCall then passes
 * calls by name to WechatInstance, and detaching unregisters the handler. Because channel is
 * lateinit, onAttachedToEngine must run before the other two methods touch it.
 */
package top.brimetor.cf_wechat

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** 微信 Flutter 插件的 Android 端实现。 */
class CfWechatPlugin :
  FlutterPlugin,
  MethodCallHandler {
  // Flutter 侧方法调用通道。
  lateinit var channel: MethodChannel

  /**
   * 当插件被附加到 Flutter 引擎时创建 MethodChannel 并注册回调。
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "cf_wechat")
    channel.setMethodCallHandler(this)
  }

  /**
   * 当引擎分离时解除方法调用回调。
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  /**
   * 处理来自 Dart 层的方法调用。
   * @param call 方法调用信息。
   * @param result 回调结果。
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    // Any method name other than "openMiniProgram" gets notImplemented, which Dart sees as a
    // MissingPluginException.
    when (call.method) {
      "openMiniProgram" -> {
        // 非字符串参数按空字符串处理
        val userName = (call.argument<Any?>("userName") as? String) ?: ""
        val path = (call.argument<Any?>("path") as? String) ?: ""
        // Whatever openMiniProgram returns goes back to Dart unchanged as the success value.
        result.success(WechatInstance.openMiniProgram(userName, path))
      }
      else -> result.notImplemented()
    }
  }
}
