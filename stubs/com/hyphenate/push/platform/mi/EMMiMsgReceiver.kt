// Stand-in for the Easemob Xiaomi push receiver (com.hyphenate.push.platform.mi.EMMiMsgReceiver, not served).
package com.hyphenate.push.platform.mi

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.xiaomi.mipush.sdk.MiPushMessage

/** Hands a notification click broadcast (MiPushMessage under "key_message") to onNotificationMessageClicked, as MiPush does. */
open class EMMiMsgReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val message = intent.getSerializableExtra("key_message") as? MiPushMessage ?: return
        onNotificationMessageClicked(context, message)
    }

    open fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {}
}
