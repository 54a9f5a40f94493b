/*
 * Serializes a share outcome to JSON, writing the code as its enum ordinal.
 */
package top.brimetor.cf_share

import org.json.JSONObject

data class CFShareResult(val code: CFShareResultCode, val msg: String?) {
  fun toJson(): String {
    val json = JSONObject()
    json.put("code", code.ordinal)
    json.put("msg", msg ?: "")
    return json.toString()
  }
}
