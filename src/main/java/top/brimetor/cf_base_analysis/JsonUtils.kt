/*
 * Parses a string as a JSONObject, and invalid JSON throws JSONException.
 */
package top.brimetor.cf_base_analysis

import org.json.JSONObject

internal fun String.parseObject(): JSONObject {
    return JSONObject(this)
}
