/*
 * Enumerates five named device brands plus UNKNOWN.
 */
package top.brimetor.push.utils

/**
 * @description 品牌枚举
 */
enum class AndroidBrand {
    XIAOMI,
    VIVO,
    HUAWEI,
    HONOR,
    OPPO,
    UNKNOWN
}
