package com.brimetor.cf_background_service

import android.content.Context

/**
 * Persists the Dart callback handle needed to boot the logic engine.
 *
 * The handle is stored in private shared preferences.
 */
internal object CallbackHandleStore {
    /**
     * apply() writes to disk asynchronously, but later reads in this process see the value at
     * once.
     */
    fun saveCallbackHandle(appContext: Context, handle: Long) {
        appContext.getSharedPreferences(
            "cf_background_service",
            Context.MODE_PRIVATE,
        ).edit()
            .putLong("callback_handle", handle)
            .apply()
    }

    /**
     * Returns 0 when nothing was saved. Use hasCallbackHandle to tell absence from a stored value.
     */
    fun getCallbackHandle(appContext: Context): Long {
        return appContext.getSharedPreferences(
            "cf_background_service",
            Context.MODE_PRIVATE,
        ).getLong("callback_handle", 0)
    }

    fun hasCallbackHandle(appContext: Context): Boolean {
        return appContext.getSharedPreferences(
            "cf_background_service",
            Context.MODE_PRIVATE,
        ).contains("callback_handle")
    }
}
