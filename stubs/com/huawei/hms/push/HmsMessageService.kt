// Stand-in for the HMS Push Kit service (com.huawei.hms.push.HmsMessageService, not served).
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** A MESSAGING_EVENT intent with a "token" extra reaches onNewToken, as Push Kit delivers a new token. */
open class HmsMessageService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        intent?.takeIf { it.hasExtra("token") }?.let { onNewToken(it.getStringExtra("token")) }
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        onBind(intent)
        return START_NOT_STICKY
    }

    open fun onNewToken(token: String?) {}
}
