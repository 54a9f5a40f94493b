package app.widget

/** MMKV keys for per-widget data in "pata.widget.store"; the seed saved by createWidget is the first detail. */
object WidgetCacheKeys {
    fun key(widgetId: Int): String = detailKey(widgetId)

    fun detailKey(widgetId: Int): String = "pata_widget_detail_$widgetId"
}
