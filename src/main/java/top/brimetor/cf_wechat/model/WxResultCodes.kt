package top.brimetor.cf_wechat.model

/** The codes WechatInstance makes itself; WeChat's own errCodes are not among them. */
object WxResultCodes {
    /** -10001 not initialised, -10002 WeChat not installed, -10003 request not accepted. */
    fun isKnownCode(code: Int) = code in -10003..-10001
}
