package app.widget.pet

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.elsatra.pata.appwidget.pet.small.PataPetSmallWidgetProvider

/** Asks the launcher to pin a pet widget; the success callback (PET_SMALL_PIN_SUCCESS) binds it to widgetId. */
object WidgetPinner {
    fun requestPinWidget(context: Context, widgetId: Int): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        if (!manager.isRequestPinAppWidgetSupported) return false
        val provider = ComponentName(context, PataPetSmallWidgetProvider::class.java)
        val callback = Intent("com.elsatra.pata.widget.PET_SMALL_PIN_SUCCESS")
            .setComponent(provider)
            .putExtra("widget_id", widgetId)
        // Mutable: the launcher fills in EXTRA_APPWIDGET_ID.
        val success = PendingIntent.getBroadcast(
            context, widgetId, callback,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val extras = Bundle().apply { putInt("widget_id", widgetId) }
        return manager.requestPinAppWidget(provider, extras, success)
    }
}
