/*
 * Serves Flutter calls about the app's home-screen widgets: it lists this package's widget
 * providers with their instance ids, and it broadcasts a refresh intent to them. The
 * AppWidgetManager is fetched from the application once, lazily, and reused.
 */
package widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import top.brimetor.App

object AppWidgetBridge {

    private val appWidgetManagerLazy = lazy {
        createAppWidgetManager()
    }

    private fun createAppWidgetManager(): AppWidgetManager {
        return App.getApp().getSystemService(Context.APPWIDGET_SERVICE) as AppWidgetManager
    }

    fun getAppWidgetManager(): AppWidgetManager {
        return appWidgetManagerLazy.value
    }

    /**
     * Unknown method names get notImplemented; both known ones reply with success.
     */
    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "widgetkit:usage" -> {
                result.success(getInstalledWidgets())
            }

            "widgetkit:update" -> {
                result.success(broadcastRefresh(call.argument<String>("clz"), call.argument("ids")))
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    fun getInstalledWidgets(): List<Map<String, Any>> {
        val appWidgetManager: AppWidgetManager = getAppWidgetManager()
        val providers: List<AppWidgetProviderInfo> = appWidgetManager.getInstalledProviders()
        // Keeps only providers from this app's package; each entry pairs the provider class name
        // with its current widget ids.
        val widgetProviders = providers.filter {
            it.provider.packageName == App.getApp().packageName
        }.map {
            mapOf(
                "clz" to it.provider.className,
                "ids" to appWidgetManager.getAppWidgetIds(it.provider),
            )
        }
        return widgetProviders
    }

    fun broadcastRefresh(className: String?, ids: IntArray?): Boolean {
        val context = App.getApp()
        val intent = Intent("brimetor.appwidget.refresh")
        // A non-empty class name makes the intent explicit to that receiver; otherwise any
        // receiver of the action in this package gets it.
        if (className != null && className.isNotEmpty()) {
            intent.component = ComponentName(App.getApp(), className)
        }
        intent.setPackage(App.getApp().packageName)
        intent.putExtra("ids", ids)
        context.sendBroadcast(intent)
        // Always reports true; the result does not reflect whether any receiver handled the
        // broadcast.
        return true
    }
}
