/*
 * Service that starts the logic runtime with the stored callback handle when one exists, and asks
 * to be restarted through START_STICKY. It stops the runtime when destroyed and refuses binding by
 * returning null.
 */
package com.brimetor.cf_background_service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class LogicEngineService : Service() {
    override fun onCreate() {
        super.onCreate()
        val handle = CallbackHandleStore.getCallbackHandle(applicationContext)
        if (CallbackHandleStore.hasCallbackHandle(applicationContext)) {
            LogicRuntime.start(applicationContext, handle)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val handle = CallbackHandleStore.getCallbackHandle(applicationContext)
        // Start requests after creation skip start when a handle is missing or the runtime already
        // reports ready.
        if (CallbackHandleStore.hasCallbackHandle(applicationContext) && !LogicRuntime.isReady()) {
            LogicRuntime.start(applicationContext, handle)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        LogicRuntime.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
