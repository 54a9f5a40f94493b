package app.widget.pet

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.elsatra.pata.appwidget.pet.small.PataPetSmallWidgetProvider
import storage.CfBaseMmkvPlugin

/** Schedules PET_SMALL_FETCH_DETAIL to the pet widget provider: now for one widget id, or as an inexact repeating alarm. */
object WidgetRefresher {
    private const val ACTION_FETCH_DETAIL = "com.elsatra.pata.widget.PET_SMALL_FETCH_DETAIL"
    private const val DEFAULT_INTERVAL_MINUTES = 30

    fun scheduleRefresh(context: Context, widgetId: Int = 0) {
        if (widgetId > 0) {
            context.sendBroadcast(fetchIntent(context, widgetId))
            return
        }
        val minutes = CfBaseMmkvPlugin.getMmkv("pata.widget.store")
            .decodeInt("pata_widget_refresh_interval_minutes", 0)
            .takeIf { it > 0 } ?: DEFAULT_INTERVAL_MINUTES
        val interval = minutes * 60_000L
        alarmManager(context).setInexactRepeating(
            AlarmManager.ELAPSED_REALTIME,
            SystemClock.elapsedRealtime() + interval,
            interval,
            alarmIntent(context)
        )
    }

    fun rescheduleRefresh(context: Context) {
        cancelRefresh(context)
        scheduleRefresh(context)
    }

    fun cancelRefresh(context: Context) {
        alarmManager(context).cancel(alarmIntent(context))
    }

    private fun fetchIntent(context: Context, widgetId: Int): Intent =
        Intent(ACTION_FETCH_DETAIL)
            .setComponent(ComponentName(context, PataPetSmallWidgetProvider::class.java))
            .putExtra("widget_id", widgetId)

    private fun alarmIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
        context, 0, fetchIntent(context, 0),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun alarmManager(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
}
