package top.brimetor.push.service

import com.huawei.hms.push.HmsMessageService
import logging.Logger

/**
 * Huawei push service (HMS)
 *
 * Handles push token callbacks from Huawei Push Kit.
 */
class HMSPushService : HmsMessageService() {

    /**
     * The token is logged and, when not empty, kept for the push provider (`push:status`).
     */
    override fun onNewToken(token: String?) {
        // Null and empty are both treated as a failed registration.
        if (!token.isNullOrEmpty()) {
            Logger.tag("CFPushLog")
                .log("service register huawei hms push token success token:$token")
            VendorPushProvider.saveToken(token)
        } else {
            Logger.tag("CFPushLog").log("service register huawei hms push token fail!")
        }
    }
}
