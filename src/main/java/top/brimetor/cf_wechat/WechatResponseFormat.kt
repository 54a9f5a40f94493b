package top.brimetor.cf_wechat

import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth

/**
 * 将通用微信 Resp 数据格式化为字符串。
 * @receiver BaseResp 微信返回的基础响应对象。
 * @return 包含错误码、错误信息等的字符串描述。
 */
fun BaseResp.describeBaseResp(): String {
  // Values are inserted directly, so null fields appear as the text "null".
  return "BaseResp: { errCode: $errCode, errStr: $errStr, transaction: $transaction, openId: $openId, type: $type }"
}

/**
 * 将授权登录返回结果格式化为字符串。
 * @receiver SendAuth.Resp 授权登录返回数据对象。
 * @return 包含授权码、状态、错误码等信息的字符串描述。
 */
fun SendAuth.Resp.describeSendAuthResp(): String {
  // Values are inserted directly, so null fields appear as the text "null".
  return "SendAuth.Resp: { code: $code, url: $url, lang: $lang, state: $state, country: $country, authResult: $authResult, errCode: $errCode, errStr: $errStr, openId: $openId }"
}
