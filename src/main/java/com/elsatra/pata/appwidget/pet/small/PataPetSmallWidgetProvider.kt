/*
 * Handles home-screen broadcasts for the small pet widget and hands the work to PetWidgetUpdater
 * and WidgetRefresher. On update, each instance's id is saved from its options and the instance is
 * redrawn, then a refresh is scheduled. A pin-success broadcast binds the home-screen id to the
 * server widget id, and the refresh actions run refreshWidget in the background. Deleting
 * instances removes their bindings, and disabling the provider cancels the scheduled refresh.
 */
package com.elsatra.pata.appwidget.pet.small

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.widget.PataWidgetBridge
import app.widget.pet.PetWidgetUpdater
import app.widget.pet.WidgetRefresher

class PataPetSmallWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { widgetId ->
            PetWidgetUpdater.saveWidgetIdFromOptions(appWidgetManager, widgetId)
            PetWidgetUpdater.update(context, appWidgetManager, widgetId)
        }
        // Scheduled once after the loop, not per instance.
        WidgetRefresher.scheduleRefresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass call dispatches standard widget broadcasts to onUpdate, onDeleted and
        // onDisabled; the custom actions below are handled afterwards.
        super.onReceive(context, intent)
        when (intent.action) {
            "com.elsatra.pata.widget.PET_SMALL_PIN_SUCCESS" -> {
                val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
                val widgetId = intent.getIntExtra("widget_id", 0)
                // Missing extras default to 0 and skip binding, yet a refresh is still scheduled,
                // even for widgetId 0.
                if (appWidgetId > 0 && widgetId > 0) {
                    // Success is reported only when saveBinding returns true.
                    if (PetWidgetUpdater.saveBinding(appWidgetId, widgetId)) {
                        PataWidgetBridge.reportSuccess(widgetId)
                    }
                }
                WidgetRefresher.scheduleRefresh(context, widgetId)
            }
            "com.elsatra.pata.widget.PET_SMALL_FETCH_DETAIL", "brimetor.appwidget.refresh" -> {
                val widgetId = intent.getIntExtra("widget_id", 0)
                // The goAsync result lets the refresh keep running after onReceive returns.
                PetWidgetUpdater.refreshWidget(context, goAsync(), widgetId)
            }
        }
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        PetWidgetUpdater.removeBindings(appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Android calls onDisabled when the last instance is removed, so no refresh stays
        // scheduled without a widget.
        WidgetRefresher.cancelRefresh(context)
    }
}
