package db

import org.json.JSONObject
import top.brimetor.cf_login.QuaveTiaCode

/** The reply of a login call, sent to Flutter as JSON text. */
data class LoginResult(
    val code: QuaveTiaCode,
    val msg: String,
    val result: Boolean,
    val auth_result: Map<String, Any?>?,
    val extra: Map<String, Any?> = emptyMap(),
    val error: ErrorInfo? = null,
) {
    fun toJson(): String = JSONObject()
        .put("code", code.code)
        .put("msg", msg)
        .put("result", result)
        .put("auth_result", auth_result?.let { JSONObject(it) })
        .put("extra", JSONObject(extra))
        .put("error", error?.let { JSONObject(it.toMap()) })
        .toString()
}
