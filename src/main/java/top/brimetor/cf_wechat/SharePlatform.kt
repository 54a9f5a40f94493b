/*
 * Names the two WeChat share targets: a chat conversation and Moments.
 */
package top.brimetor.cf_wechat

enum class SharePlatform {
  /** 微信聊天界面（会话） */
  Wechat,

  /** 微信朋友圈 */
  WechatCircle
}
