package top.brimetor.cf_tencent.model

/** TencentInstance's own login codes; QQ SDK codes (-2..-21) are not among them. */
object LoginCodes {
    const val NOT_INITIALIZED = -10001
    const val NOT_INSTALLED = -10002
    const val LAUNCH_REJECTED = -10003
    const val CANCELLED = -10004
    const val CREDENTIALS_INVALID = -10006

    fun isKnown(code: Int) = code in -10006..-10001
}
