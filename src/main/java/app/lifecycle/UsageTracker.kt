package app.lifecycle

import android.content.Context
import top.brimetor.App

/** The app's total use time: ms since the first foreground entry ever tracked (kept across restarts). */
object UsageTracker {
    private const val KEY_FIRST = "first_foreground"

    private fun prefs() = App.getApp().getSharedPreferences("usage_tracker", Context.MODE_PRIVATE)

    /** Called on each foreground entry; only the first one is stored. */
    fun track() {
        if (!prefs().contains(KEY_FIRST)) prefs().edit().putLong(KEY_FIRST, System.currentTimeMillis()).apply()
    }

    /** 0 before the app was ever in the foreground. */
    fun getAppUseDuration(): Long {
        val first = prefs().getLong(KEY_FIRST, 0L)
        return if (first == 0L) 0L else System.currentTimeMillis() - first
    }
}
