package callback

import top.brimetor.cf_wechat.model.WxResult

/** Hears the WeChat answers that WechatInstance hands out; each listener overrides the ones it waits for. */
interface WxCallback {
    fun onAuthResult(result: WxResult) {}
    fun onShareResult(result: WxResult) {}
    fun onPayResult(result: WxResult) {}
}

typealias WechatCallback = WxCallback
