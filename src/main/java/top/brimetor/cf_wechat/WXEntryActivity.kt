package top.brimetor.cf_wechat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import top.brimetor.cf_base_log.CfBaseLogger

/**
 * 用于承载微信 OpenSDK 回调的 Activity。
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

/**
 * 处理 Activity 启动或新 Intent 到达时的逻辑。
 * 将外部传入的 Intent 转发给微信插件统一处理。
 */
fun handleIntent(intent: Intent) {
  // An intent that carries no WeChat answer (or arrives before initWechat) gets no onResp, so finish here.
  if (!WechatInstance.handleIntent(this, intent)) finish()
}

/** 首次创建时转发 Intent。 */
override fun onCreate(savedInstanceState: Bundle?) {
  super.onCreate(savedInstanceState)
  handleIntent(intent)
}

/** 收到新的 Intent 时刷新并转发。 */
override fun onNewIntent(intent: Intent) {
  super.onNewIntent(intent)
  // Replaces the stored intent so later getIntent() calls return the newest one, not the one the
  // activity was created with.
  setIntent(intent)
  handleIntent(intent)
}

/** 微信发来的请求/消息响应。 */
override fun onReq(req: BaseReq) {
  try {
    WechatInstance.handleRequest(req)
  } catch (e: Exception) {
    // Errors are logged and not rethrown, so a bad callback cannot crash this activity.
    CfBaseLogger.getInstance().logErrorWithTag("cf_wechat", e.stackTraceToString())
  } finally {
    // Runs even when handling throws, so the activity always closes after each callback.
    finish()
  }
}

/** 主动请求的响应。 */
override fun onResp(resp: BaseResp) {
  try {
    WechatInstance.handleResponse(applicationContext, resp)
  } catch (e: Exception) {
    CfBaseLogger.getInstance().logErrorWithTag("cf_wechat", e.stackTraceToString())
  } finally {
    finish()
  }
}
}
