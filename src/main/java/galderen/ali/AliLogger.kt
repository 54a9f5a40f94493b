/*
 * Adds a fixed tag in front of each message and passes it to the shared base logger at info level.
 */
package galderen.ali

import top.brimetor.cf_base_log.CfBaseLogger

object AliLogger {

    internal fun log(message: String) {
        CfBaseLogger.getInstance().info("[GaldeRen:ali]=>$message")
    }

}
