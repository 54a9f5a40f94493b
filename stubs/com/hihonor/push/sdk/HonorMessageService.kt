// Stand-in for the Honor push SDK service (com.hihonor.push.sdk.HonorMessageService, not served).
package com.hihonor.push.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** A MESSAGING_EVENT intent with "token" reaches onNewToken, one with "data" reaches onMessageReceived. */
open class HonorMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        intent?.takeIf { it.hasExtra("token") }?.let { onNewToken(it.getStringExtra("token")) }
        intent?.getStringExtra("data")?.let { onMessageReceived(HonorPushDataMsg(it)) }
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onBind(intent)
        return START_NOT_STICKY
    }

    open fun onMessageReceived(msg: HonorPushDataMsg) {}

    open fun onNewToken(token: String?) {}
}
