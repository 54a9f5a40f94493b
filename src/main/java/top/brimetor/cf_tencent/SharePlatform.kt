/*
 * Names the two QQ share targets; index is not stored.
 */
package top.brimetor.cf_tencent

/**
 * QQ分享平台
 */
enum class SharePlatform(index: Int) {
    QChat(0), QZone(1)
}
