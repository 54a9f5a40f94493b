/*
 * Handles the "wechat:" calls: it checks whether WeChat is installed, initialises it with an app
 * id from the manifest config, and shares to chat or Moments. A share call builds CFShareData from
 * the call arguments on the IO dispatcher, then goes back to the main thread. If the data is
 * invalid, it answers with a JSON CFShareResult at once. Otherwise it registers a
 * WechatShareCallback, which answers the Flutter result when WeChat reports back. For shares,
 * handleMethodCall returns before the result is sent.
 */
package top.brimetor.cf_share

import android.app.Activity
import android.content.Context
import callback.WxCallback
import app.config.ManifestConfig
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.brimetor.cf_share.models.CFShareData
import top.brimetor.cf_wechat.SharePlatform
import top.brimetor.cf_wechat.WechatInstance

object CFShareWechatProvider {
  fun handleMethodCall(
    context: Context,
    activity: Activity?,
    call: MethodCall,
    result: MethodChannel.Result
  ) {
    if (call.method == "wechat:isInstalled") {
      result.success(WechatInstance.isAppInstalled(context))
      return
    }
    if (call.method == "wechat:init") {
      WechatInstance.initWechat(
        context,
        ManifestConfig.sharedInstance.getString("wechat/android/appId", "") ?: ""
      )
      result.success(true)
      return
    }
    if (call.method == "wechat:circle_share") {
      GlobalScope.launch(Dispatchers.Main) {
        val data = withContext(Dispatchers.IO) {
          CFShareData.createFromV2(context, call.arguments as Map<String, Any>)
        }
        // Invalid arguments are reported through result.success with paramsErr, not as a channel
        // error, so Dart always receives a JSON result.
        if (data == null) {
          result.success(
            CFShareResult(CFShareResultCode.paramsErr, "参数为空").toJson()
          )
          return@launch
        }
        shareToPlatform(
          activity,
          data,
          SharePlatform.WechatCircle.ordinal,
          result
        )
      }
      return
    }
    if (call.method == "wechat:chat_share") {
      GlobalScope.launch(Dispatchers.Main) {
        val data = withContext(Dispatchers.IO) {
          val arg = call.arguments as Map<String, Any>
          val type = arg["type"] as? Int
          // Type 3 gets a larger size limit
          val size = ((if (type == 3) 100 else 32) * 0.85).toInt()
          CFShareData.createFromV2(context, arg, size)
        }
        if (data == null) {
          result.success(
            CFShareResult(CFShareResultCode.paramsErr, "参数为空").toJson()
          )
          return@launch
        }
        shareToPlatform(
          activity,
          data,
          SharePlatform.Wechat.ordinal,
          result
        )
      }
      return
    }
    result.notImplemented()
  }

  private fun shareToPlatform(
    activity: Activity?,
    data: CFShareData,
    platform: Int?,
    result: MethodChannel.Result
  ) {
    val wxData = data.toShareData()
    // Both callers pass an ordinal taken from SharePlatform, so first always finds a match.
    val wxPlat = SharePlatform.values().first { it.ordinal == platform }
    if (wxData == null || activity == null) {
      result.success(
        CFShareResult(CFShareResultCode.paramsErr, "参数异常").toJson()
      )
      return
    }
    // The callback holds a reference to itself so it can unregister once a result arrives
    val ref = Ref.ObjectRef<WxCallback?>()
    val wxCallback = WechatShareCallback(result, ref)
    ref.element = wxCallback
    WechatInstance.addCallback(wxCallback)
    WechatInstance.share(activity, wxData, wxPlat)
  }
}
