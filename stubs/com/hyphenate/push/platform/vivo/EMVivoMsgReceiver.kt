// Stand-in for the Easemob vivo push receiver (com.hyphenate.push.platform.vivo.EMVivoMsgReceiver, not served).
package com.hyphenate.push.platform.vivo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.vivo.push.model.UPSNotificationMessage

/** Hands a notification click broadcast (its String extras are the message params) to onNotificationMessageClicked. */
open class EMVivoMsgReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        val params = extras.keySet().mapNotNull { k -> extras.getString(k)?.let { k to it } }.toMap()
        onNotificationMessageClicked(context, UPSNotificationMessage(params))
    }

    open fun onNotificationMessageClicked(context: Context, msg: UPSNotificationMessage) {}
}
