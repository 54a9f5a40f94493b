/*
 * Prefixes each message with a fixed tag and forwards it to the shared base logger at info or
 * error level.
 */
package wechatpay

import top.brimetor.cf_base_log.CfBaseLogger

object WechatPayLogger {
    fun logInfo(message: String) {
        CfBaseLogger.getInstance().info("[GaldeRen:wx]=>$message")
    }

    fun logError(message: String) {
        CfBaseLogger.getInstance().logError("[GaldeRen:wx]=>$message")
    }
}
