package top.brimetor.push.receiver

import android.content.Context
import com.hyphenate.push.platform.mi.EMMiMsgReceiver
import com.xiaomi.mipush.sdk.MiPushMessage
import logging.Logger
import org.json.JSONObject

/**
 * Xiaomi push message receiver
 *
 * Extends the EaseMob SDK receiver. Captures notification click payloads
 * so they can be taken later.
 */
class CFMiMsgReceiver : EMMiMsgReceiver() {

    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        val json = message.content
        json?.let {
            // Content that is not a JSON object keeps the previous payload, as a missing "e" does.
            val obj = runCatching { JSONObject(it) }.getOrNull() ?: return@let
            // Without "e" the previous payload is kept. A nested object is stored as its JSON
            // text.
            if (obj.has("e")) {
                pendingPayload = obj.get("e").toString()
            }
        }
        Logger.tag("CFPushLog")
            .log("小米 点击通知栏：$pendingPayload")
        super.onNotificationMessageClicked(context, message)
    }

    companion object {
        /**
         * One slot per process, shared by every receiver instance.
         */
        internal var pendingPayload: String = ""

        /**
         * One-shot read: a second call returns empty until the next click.
         */
        fun takePendingPayload(): String {
            val p = pendingPayload
            pendingPayload = ""
            return p
        }
    }
}
