/*
 * Dispatches Flutter method-channel calls named with a "push:" prefix to the push token holder and
 * the notification settings helper, and answers each handled call through the given result. Names
 * it does not know get notImplemented.
 */
package app.push

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import top.brimetor.App

object PushMethodHandler {

    fun onMethodCall(activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "push:status" -> {
                // The token is null when no provider has registered yet; it is sent as an empty
                // string, so the Flutter side always receives a String.
                val token = PushProviderHolder.getPushToken()
                result.success(token ?: "")
            }

            "push:check_notification" -> {
                result.success(NotificationSettings.checkNotification(App.getApp()))
            }

            "push:open_notification" -> {
                when {
                    // Opening notification settings needs an Activity, so without one the call
                    // fails with an error instead of a status.
                    activity == null -> result.error(
                        "activity not found",
                        "activity not found",
                        "没有Activity对象"
                    )

                    else -> {
                        NotificationSettings.openNotification(activity)
                        // Replies with the notification state as read right after the open call
                        // returns.
                        result.success(NotificationSettings.checkNotification(App.getApp()))
                    }
                }
            }

            else -> result.notImplemented()
        }
    }


}
