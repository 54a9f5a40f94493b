/*
 * Bridges Flutter method-channel calls to the Xiaohongshu share SDK, covering app registration,
 * note sharing and an installed-app check. A share request's arguments are parsed on an IO thread.
 * The SDK's support check follows on the main thread, then the text and images are packed into an
 * XhsNote and passed to the SDK. The SDK reports the share's outcome through a callback that is
 * set globally just before sharing and cleared after each outcome. Share outcomes reach Flutter as
 * CFShareResult JSON, while registration failures use the channel's error reply.
 */
package top.brimetor.cf_share

import android.app.Activity
import android.content.Context
import android.util.Log

import app.config.ManifestConfig

import com.xingin.xhssharesdk.XhsShareSdkTools
import com.xingin.xhssharesdk.callback.XhsShareCallback
import com.xingin.xhssharesdk.callback.XhsShareRegisterCallback
import com.xingin.xhssharesdk.core.XhsShareSdk
import com.xingin.xhssharesdk.model.config.XhsShareGlobalConfig
import com.xingin.xhssharesdk.model.sharedata.XhsImageInfo
import com.xingin.xhssharesdk.model.sharedata.XhsImageResourceBean
import com.xingin.xhssharesdk.model.sharedata.XhsNote

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import top.brimetor.cf_share.models.CFShareData

object CFShareRedBookProvider {
  /**
   * Dispatches on call.method; each branch returns after arranging its reply, and any other method
   * name falls through to notImplemented.
   */
  fun handleMethodCall(context: Context, activity: Activity?,call: MethodCall, result: MethodChannel.Result){
    if(call.method == "red:init"){
      // A missing key becomes an empty string, so registration still runs and InitCallback reports
      // whatever the SDK decides.
      val appKey = ManifestConfig.getInstance().getString("redBook/android/appKey","")
      // The authority is the package name plus ".fileprovider", e.g. "com.example.app" gives
      // "com.example.app.fileprovider"; it has to match a FileProvider declared in the manifest.
      XhsShareSdk.registerApp(
        context, appKey ?: "",
        XhsShareGlobalConfig()
          .setEnableLog(true) // 是否打印sdk日志
          .setClearCacheWhenShareComplete(true) // 分享完成后是否清理文件缓存
          .setFileProviderAuthority(context.packageName + ".fileprovider"), // 使用FileProvider分享本地文件时的authority

        InitCallback(result) // 初始化分享sdk回调
      )
      return
    }

    if(call.method == "red:share"){
      // The channel call returns at once; the reply is sent later from this coroutine, after
      // parsing has run off the main thread.
      GlobalScope.launch(Dispatchers.Main){
        val data = withContext(Dispatchers.IO) {
          CFShareData.createFromV2(context,call.arguments as Map<String, Any>)
        }
        // A null parse result replies paramsErr and stops before any SDK call.
        if(data == null){
          result.success(
            CFShareResult(CFShareResultCode.paramsErr,"参数为空").toJson()
          )
          return@launch
        }
        // 校验小红书版本是否支持分享笔记
        if(XhsShareSdkTools.isSupportShareNote(context).checkResultCode != 0){
          result.success(
            CFShareResult(CFShareResultCode.notSupport,"小红书版本过低").toJson()
          )
          return@launch
        }
        share(activity,data,0,result)
      }
      return
    }
    if(call.method == "red:isInstalled"){
      result.success(isRedBookInstalled(context))
      return
    }

    result.notImplemented()
  }
  // 分享信息填充到对应的分享类型里，如分享笔记时，填充XhsNote
  private fun share(activity: Activity?,data:CFShareData,shareType: Int?,result: MethodChannel.Result){
    // 校验activity
    if(activity == null){
      // shareNote needs an activity, so a null one ends the request here with unKnow.
      result.success(
        CFShareResult(CFShareResultCode.unKnow,"初始化失败").toJson()
      )
      return
    }
    // 获取到笔记实例
    val note = XhsNote()
    // 设置标题
    note.setTitle(data.title ?: "")
    // 设置内容
    note.setContent(data.description ?:  "")


    GlobalScope.launch(Dispatchers.Main) {
      val imageList = mutableListOf<XhsImageResourceBean>()
      // 优先使用单张图片，否则使用图片列表
      if(data.image != null && data.image.isNotBlank()){
        // A non-blank single image wins and images is ignored: image "a" with images ["b","c"]
        // sends only "a". A blank image falls back to the list, and with neither the note gets an
        // empty image list.
        imageList.add(XhsImageResourceBean.fromUrl(data.image))
      }else if(data.images != null){
        for(url in data.images){
          imageList.add(XhsImageResourceBean.fromUrl(url))
        }
      }

      // The share callback is global on the SDK, so installing it just before shareNote replaces
      // any earlier one and routes this share's outcome to this result.
      note.setImageInfo(XhsImageInfo(imageList.toList()))

      // 注册回调
      XhsShareSdk.setShareCallback(
        ShareCallback(
          result
        )
      )
      // 调用分享
      XhsShareSdk.shareNote(activity, note)
    }
  }
  /**
   * Returns a bare Boolean reply, not CFShareResult JSON.
   */
  fun isRedBookInstalled(context: Context):Boolean{
    return XhsShareSdkTools.isXhsInstalled(context)
  }

  // sdk初始化回调
  class InitCallback(private val result: MethodChannel.Result):XhsShareRegisterCallback{
    /**
     * The SDK's error code goes out as a string error code, unlike share failures, which are sent
     * as success JSON.
     */
    override fun onError(errorCode: Int, msg: String?, e: Exception?) {
      Log.i("XhsShare_Sdk", "init fail:$msg")
      result.error(
        errorCode.toString(),
        msg ?: "",
        e?.message ?: ""
      )
    }

    override fun onSuccess() {
      Log.i("XhsShare_Sdk", "init success")
      result.success(true)
    }
  }
  // 分享结果回调
  class ShareCallback(private val result: MethodChannel.Result):XhsShareCallback{
    /**
     * Each outcome method replies once and then clears the global callback so this result is not
     * answered again.
     */
    override fun onError(
      sessionId: String,
      code: Int,
      errorMessage: String,
      e: Throwable?
    ) {
      Log.i("XhsShare_Sdk", "share onError:$errorMessage  ${e?.message}")
      result.success(CFShareResult(CFShareResultCode.unKnow,errorMessage).toJson())
      XhsShareSdk.setShareCallback(null) // 可以为null  不为null时如果不需要可及时清理释放
    }

    /**
     * The extra subCode is neither logged nor returned; this gives the same unKnow reply as
     * onError.
     */
    override fun onError2(
      sessionId: String,
      code: Int,
      subCode: Int,
      errorMessage: String,
      e: Throwable?
    ) {
      Log.i("XhsShare_Sdk", "share onError2:$errorMessage  ${e?.message}")
      result.success(CFShareResult(CFShareResultCode.unKnow,errorMessage).toJson())
      XhsShareSdk.setShareCallback(null) // 可以为null  不为null时如果不需要可及时清理释放
    }

    override fun onSuccess(sessionId: String?) {

      Log.i("XhsShare_Sdk", "share success")
      result.success(CFShareResult(CFShareResultCode.ok,"").toJson())
      XhsShareSdk.setShareCallback(null) // 可以为null  不为null时如果不需要可及时清理释放

    }


  }
}
