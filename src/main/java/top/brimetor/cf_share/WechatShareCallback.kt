/*
 * Answers one pending Flutter result when WeChat reports a share outcome, then unregisters itself
 * through the shared ref.
 */
package top.brimetor.cf_share

import callback.WxCallback
import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.internal.Ref
import top.brimetor.cf_wechat.WechatInstance
import top.brimetor.cf_wechat.model.WxResult

class WechatShareCallback(
  private val result: MethodChannel.Result,
  private val ref: Ref.ObjectRef<WxCallback?>
) : WxCallback {
  override fun onShareResult(res: WxResult) {
    // Any WxResult code that matches no CFShareResultCode ordinal becomes unKnow.
    val resultType =
      CFShareResultCode.values().firstOrNull { it.ordinal == res.code } ?: CFShareResultCode.unKnow
    result.success(
      CFShareResult(resultType, res.msg).toJson()
    )
    if (null != ref.element) {
      WechatInstance.removeCallback(ref.element!!)
    }
    ref.element = null
  }
}
