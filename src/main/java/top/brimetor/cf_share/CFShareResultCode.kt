/*
 * Outcome codes carried in CFShareResult JSON replies to Flutter.
 */
package top.brimetor.cf_share

enum class CFShareResultCode {
  ok,
  notInstall,
  paramsErr,
  notSupport,
  unKnow
}
