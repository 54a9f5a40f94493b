/*
 * Connects Flutter to the home-screen widget code over the "app.pata/widget" channel: register
 * installs a handler that routes five method names to helpers, and each helper answers with a
 * Boolean. Arguments arrive as JSON strings parsed into WidgetBridgeData, and only data accepted
 * by PetWidgetData.isPersonalStatusBridge goes further. Seed data and the refresh interval are
 * written to the MMKV store "pata.widget.store". Creation outcomes are also sent back to Flutter
 * as "createWidgetStatus" calls posted to the main thread, on the channel from the latest register
 * call.
 */
package app.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.elsatra.pata.MainActivity
import com.elsatra.pata.appwidget.network.PataWidgetDetailFetcher
import com.tencent.mmkv.MMKV
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import app.widget.pet.PetWidgetUpdater
import app.widget.pet.WidgetPinner
import app.widget.pet.WidgetRefresher
import pet.widget.data.PetWidgetData
import pet.widget.data.WidgetBridgeData
import storage.CfBaseMmkvPlugin

object PataWidgetBridge {

    private const val TAG = "PataWidget"
    private const val CHANNEL = "app.pata/widget"
    private const val STATUS_SUCCESS = "success"
    private const val STATUS_UNSUPPORTED = "unsupported"
    /**
     * Replaced by each register call; while it is null, status events are dropped.
     */
    var channel : MethodChannel? = null

    /**
     * Both are lazy, so the MMKV store and the Handler are created on first use.
     */
    private val store by lazy { createStore() }
    private val mainHandler by lazy {
       createMainHandler()
    }


    fun register(activity: MainActivity, flutterEngine: FlutterEngine) {
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        ).also { channel ->
            channel.setMethodCallHandler { call, result ->
                handleMethodCall(activity, call, result)
            }
        }
    }

    private fun handleMethodCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "createWidget" -> result.success(createWidget(activity, call.arguments))
            "updateWidget" -> result.success(updateWidget(activity, call.arguments))
            "removeWidget" -> result.success(removeWidget(activity, call.arguments))
            "syncWidgetRefreshConfig" -> result.success(syncRefreshConfig(activity, call.arguments))
            "updateAllWidgets" -> {
                // Refreshes without passing data and answers true in every case.
                PetWidgetUpdater.refreshWidget(activity)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /** 把刷新间隔写入 widget 侧的 MMKV，写入成功后重新调度刷新。 */
    private fun syncRefreshConfig(context: Context, arguments: Any?): Boolean {
        // Non-string arguments and malformed JSON return false; a missing interval_minutes key
        // writes 0.
        val json = arguments as? String ?: return false
        val intervalMinutes = try {
            JSONObject(json).optInt("interval_minutes", 0)
        } catch (e: Exception) {
            return false
        }
        val changed = store.encode(
            "pata_widget_refresh_interval_minutes",
            intervalMinutes,
        )
        // Refresh is rescheduled only when encode reports true, and that same value is returned to
        // Flutter.
        if (changed) {
            WidgetRefresher.rescheduleRefresh(context)
        }
        return changed
    }

    /**
     * Steps run in order: validation, then the seed write, then binding an unbound widget, then a
     * pin request. Each failure returns false and posts "unsupported"; a granted pin request
     * returns true without posting a status here.
     */
    private fun createWidget(activity: MainActivity, arguments: Any?): Boolean {
        val widget = parseWidgetData(arguments)
        if (widget == null) {
            Log.w(TAG, "create widget failed: invalid argument=$arguments")
            // No id is known here, so the status log shows the default 0.
            reportUnsupported()
            return false
        }
        if (!PetWidgetData.isPersonalStatusBridge(widget)) {
            Log.w(TAG, "create widget failed: unsupported type=${widget.type}, widgetId=${widget.widgetId}")
            reportUnsupported(widget.widgetId)
            return false
        }
        if (!saveSeedData(widget)) {
            Log.w(TAG, "create widget failed: save seed data failed, widgetId=${widget.widgetId}")
            reportUnsupported(widget.widgetId)
            return false
        }
        // 优先将 widgetId 绑定到一个已存在但未分配的 widget
        if (PetWidgetUpdater.bindUnboundWidget(activity, widget.widgetId)) {
            Log.i(TAG, "create widget bind unbound widget, widgetId=${widget.widgetId}")
            reportSuccess(widget.widgetId)
            return true
        }
        val result = WidgetPinner.requestPinWidget(activity, widget.widgetId)
        Log.i(TAG, "create widget request result=$result, widgetId=${widget.widgetId}")
        if (!result) {
            reportUnsupported(widget.widgetId)
        }
        return result
    }

    private fun updateWidget(activity: MainActivity, arguments: Any?): Boolean {
        val widget = parseWidgetData(arguments) ?: return false
        if (!PetWidgetData.isPersonalStatusBridge(widget)) return false
        PetWidgetUpdater.refreshWidget(activity, data = widget)
        return true
    }

    private fun removeWidget(activity: MainActivity, arguments: Any?): Boolean {
        val widget = parseWidgetData(arguments) ?: return false
        if (!PetWidgetData.isPersonalStatusBridge(widget)) return false
        // Cached details for this id are cleared before its widgets are unbound.
        PataWidgetDetailFetcher.clearCache(widget.widgetId)
        PetWidgetUpdater.unbindWidgetsFor(activity, widget.widgetId)
        return true
    }

    private fun saveSeedData(widget: WidgetBridgeData): Boolean {
        val data = JSONObject().apply {
            put("id", widget.widgetId)
            put("type", widget.type)
        }
        // Stored under a per-id key as JSON holding only id and type, for example
        // {"id":7,"type":<type>} for widget 7.
        return store.encode(WidgetCacheKeys.key(widget.widgetId), data.toString())
    }

    private fun parseWidgetData(arguments: Any?): WidgetBridgeData? {
        val raw = arguments as? String ?: return null
        return WidgetBridgeData.parse(raw)
    }

    fun reportSuccess(widgetId: Int) {
        Log.i(TAG, "create widget success, widgetId=$widgetId")
        postStatus(STATUS_SUCCESS)
    }

    fun reportUnsupported(widgetId: Int = 0) {
        Log.w(TAG, "create widget unsupported, widgetId=$widgetId")
        postStatus(STATUS_UNSUPPORTED)
    }


    private fun postStatus(status: String) {
        // Posted to the main looper because Flutter channel calls must run on the platform thread.
        mainHandler.post {
            sendStatusEvent(status)
        }
    }

    private fun sendStatusEvent(status: String) {
        channel?.invokeMethod("createWidgetStatus", status)
    }

    private fun createStore(): MMKV = CfBaseMmkvPlugin.mmkvWithId("pata.widget.store")

    private fun createMainHandler(): Handler = Handler(Looper.getMainLooper())

}
