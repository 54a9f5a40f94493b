/*
 * Parses a bridge JSON string into a widget id and type. It returns null for null, blank or
 * malformed text.
 */
package pet.widget.data

import org.json.JSONObject

data class WidgetBridgeData(
    val widgetId: Int,
    val type: String
) {
    companion object Parser {
        fun parse(s: String?): WidgetBridgeData? {
            return try {
                if (s.isNullOrBlank()) return null
                val obj = JSONObject(s)
                val widgetId = obj.optInt("widget_id", 0)
                val type = obj.optString("type", "")

                // For example, widget_id 0 with type "x" gives null, and so does a missing type.
                if (widgetId <= 0 || type.isBlank()) {
                    null
                } else {
                    WidgetBridgeData(
                        widgetId = widgetId,
                        type = type
                    )
                }
            } catch (e: Exception) {
                null
            }
        }
    }
}
