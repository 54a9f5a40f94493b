/*
 * Mutable result carrier with a numeric code, a message and an optional data map. Its factories
 * build success results with code 0 and failures with a caller-chosen code that defaults to -1.
 */
package top.brimetor.cf_wechat.model

data class WxResult(var code: Int = 0, var msg: String = "", var data: Map<*,*>? = null) {
    companion object Factory {
        fun withMessage(message: String): WxResult {
            return WxResult().apply {
                msg = message
            }
        }

        fun withCode(code: Int = -1, message: String = ""): WxResult {
            return WxResult().apply {
                this.code = code
                this.msg = message
            }
        }

        fun failure(code: Int = -1, msg: String = "") = withCode(code, msg)

        /**
         * Success keeps the default code 0 and sets only the message.
         */
        fun success(msg: String = "") = withMessage(msg)
    }
}
