/*
 * Receives Honor push callbacks. Data messages are only logged, while a new non-empty token is
 * logged and handed to VendorPushProvider.saveToken, and a null or empty token is logged as a
 * failure.
 */
package top.brimetor.push.service

import com.hihonor.push.sdk.HonorMessageService
import com.hihonor.push.sdk.HonorPushDataMsg
import logging.Logger

/**
 * Honor (Glory) push service
 *
 * Handles data messages and push token callbacks from Honor Push SDK.
 */
class HONORPushService : HonorMessageService() {

    override fun onMessageReceived(honorPushDataMsg: HonorPushDataMsg) {
        Logger.tag("CFPushLog")
            .log("onMessageReceived%s", honorPushDataMsg.data)
    }

    override fun onNewToken(token: String?) {
        // isNullOrEmpty smart-casts token to a non-null String for saveToken in this branch.
        if (!token.isNullOrEmpty()) {
            Logger.tag("CFPushLog")
                .log("service register honor push token success token:$token")
            VendorPushProvider.saveToken(token)
        } else {
            Logger.tag("CFPushLog").log("service register honor push token fail!")
        }
    }
}
