/*
 * Rewrites responses whose media type is `application/vnd.cf-kit.v1+json` into a `{code, msg,
 * data}` JSON envelope with an outer status of 200 OK, and passes all other responses through
 * untouched. `intercept` reads the body once as text and hands it to `wrapResponse`.
 * `wrapResponse` uses `parseJson`, `parseIntField` and `parseStringField` to pick the code,
 * message and data. If any step throws, the original status is kept and the already-read text is
 * re-attached as the body.
 */
package app.crypto

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import logging.Logger
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * 处理 CF-Kit 协议 v1 响应的拦截器。
 *
 * 仅当响应标头 `Content-Type` 为 `application/vnd.cf-kit.v1+json` 时才处理，其他响应原样放行。
 *
 * 按如下规则重新封包：
 *  - HTTP 状态码为 2xx → 业务成功，包装为
 *    `{"code":200,"msg":"success","data":<原始 body>}`。
 *  - 其他情况 → 业务失败，包装为
 *    `{"code":<err_code 或 code 或 HTTP 码>,"msg":<message, 缺省复用 HTTP StatusMessage>,"data":null}`。
 *
 * 改写后的响应外层状态统一为 `200 OK`。
 */
class CfKitInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.proceed(chain.request())
        if (!isCfKitResponse(original)) return original

        // `string()` consumes the body stream, so every return path after this must attach a new
        // body built from `bodyText`; a missing body becomes "".
        val bodyText = original.body?.string().orEmpty()
        return try {
            wrapResponse(original, bodyText)
        } catch (e: Throwable) {
            // Reached, for example, when the body is malformed JSON and `JsonParser` throws during
            // `wrapResponse`.
            Logger.instance.tag("CfKitProtocol").error(e, "cf-kit v1 协议解析失败")
            // 解析失败时按原样回传。
            original.newBuilder()
                .body(bodyText.toResponseBody(original.body?.contentType()))
                .build()
        }
    }

    fun isCfKitResponse(response: Response): Boolean {
        val raw = response.header("Content-Type") ?: return false
        // Parameters and case are ignored, so `Application/VND.cf-kit.v1+json; charset=utf-8`
        // becomes `application/vnd.cf-kit.v1+json` and matches.
        val mime = raw.substringBefore(';').trim().lowercase()
        return mime == "application/vnd.cf-kit.v1+json"
    }

    fun wrapResponse(original: Response, bodyText: String): Response {
        val parsedBody = parseJson(bodyText)
        // Arrays, primitives and null bodies give a null `bodyObj`, so on failure the code and
        // message fall back to the HTTP values.
        val bodyObj = parsedBody as? JsonObject

        val newCode: Int
        val newMsg: String
        val newData: JsonElement

        // `isSuccessful` covers 200..299; a 204 with an empty body yields `data: null` through
        // `parseJson`.
        if (original.isSuccessful) {
            newCode = 200
            newMsg = "success"
            newData = parsedBody // 整体原样放进 data
        } else {
            // For HTTP 401 with body `{"code":"4012"}`, `err_code` is absent and the string "4012"
            // parses, giving 4012; with neither field readable the result is 401.
            newCode = parseIntField(bodyObj, "err_code")
                ?: parseIntField(bodyObj, "code")
                ?: original.code
            val msgFromBody = parseStringField(bodyObj, "message")
            newMsg = msgFromBody ?: original.message
            newData = JsonNull.INSTANCE
        }

        val rendered = JsonObject().apply {
            addProperty("code", newCode)
            addProperty("msg", newMsg)
            add("data", newData)
        }
        // 保持原 Content-Type；改写后体仍为 JSON。
        val originalContentType = original.header("Content-Type")
        // Taken from the body's media type, not the header; if the body has none, UTF-8 JSON is
        // used.
        val originalMime = original.body?.contentType()
        val finalMime = originalMime ?: JSON_MEDIA_TYPE

        val newBody = GSON.toJson(rendered).toResponseBody(finalMime)
        // 外层状态码统一改为 200 OK，业务状态放在 body 的 code 中。
        val builder = original.newBuilder()
            .code(200)
            .message("OK")
            .body(newBody)
        // Re-sets the header to the original raw value, parameters included.
        if (originalContentType != null) {
            builder.header("Content-Type", originalContentType)
        }
        return builder.build()
    }

    fun parseJson(text: String): JsonElement {
        // A blank body becomes JSON null instead of a parse error.
        if (text.isBlank()) return JsonNull.INSTANCE
        return JsonParser.parseString(text)
    }

    fun parseIntField(obj: JsonObject?, key: String): Int? {
        if (obj == null || !obj.has(key)) return null
        val element = obj.get(key)
        if (element.isJsonNull) return null
        // Any value that cannot be read as an Int, such as "abc", an object or an array, yields
        // null, so the next fallback applies.
        return runCatching { element.asInt }.recoverCatching {
            element.asString.toInt()
        }.getOrNull()
    }

    fun parseStringField(obj: JsonObject?, key: String): String? {
        if (obj == null || !obj.has(key)) return null
        val element = obj.get(key)
        if (element.isJsonNull) return null
        // Numbers come back as their text; objects and arrays fail and give null.
        return runCatching { element.asString }.getOrNull()
    }

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private val GSON: Gson = Gson()
    }
}
