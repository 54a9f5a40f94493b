/*
 * Records the "e" parameter of a clicked VIVO notification in a shared companion field before the
 * base receiver handles the click, so other code can read it once through takePendingPayload.
 */
package top.brimetor.push.receiver

import android.content.Context
import com.hyphenate.push.platform.vivo.EMVivoMsgReceiver
import com.vivo.push.model.UPSNotificationMessage
import logging.Logger

/**
 * VIVO push message receiver
 */
class CFVIVOMsgReceiver : EMVivoMsgReceiver() {

    override fun onNotificationMessageClicked(context: Context, upsNotificationMessage: UPSNotificationMessage) {
        // Without an "e" parameter the earlier payload stays and is logged again.
        if (upsNotificationMessage.getParams().containsKey("e")) {
            pendingPayload = upsNotificationMessage.getParams().get("e") as String
        }
        Logger.tag("CFPushLog")
            .log("VIVO 点击通知栏：$pendingPayload")
        super.onNotificationMessageClicked(context, upsNotificationMessage)
    }

    companion object {
        internal var pendingPayload: String = ""

        /**
         * Reads and clears in one call, so a second call returns "" until another click stores a
         * payload.
         */
        fun takePendingPayload(): String {
            val p = pendingPayload
            pendingPayload = ""
            return p
        }
    }
}
