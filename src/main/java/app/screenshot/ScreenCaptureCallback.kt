package app.screenshot

import android.app.Activity

/** Wraps the activity's screen-capture callback (API 34+, permission DETECT_SCREEN_CAPTURE) with register/unregister. */
class ScreenCaptureCallback(private val onCaptured: () -> Unit) {
    private val callback = Activity.ScreenCaptureCallback { onCaptured() }

    fun register(activity: Activity) = activity.registerScreenCaptureCallback(activity.mainExecutor, callback)

    fun unregister(activity: Activity) = activity.unregisterScreenCaptureCallback(callback)
}
