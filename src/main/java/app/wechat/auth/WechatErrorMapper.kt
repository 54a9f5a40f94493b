/*
 * Translates WeChat error details from a trace input into TraceResult templates filled with the
 * input's code and context. An input that carries an ErrorInfo is matched by its error kind:
 * credentialsInvalid has a fixed template, and sdkError is looked up by domain and SDK code.
 * Without an ErrorInfo, the input's domain is matched against template case codes. Anything else
 * gives null.
 */
package app.wechat.auth

import top.brimetor.cf_login.QuaveTiaCommonErrorCode
import top.brimetor.cf_login.trace.ErrorMapper
import top.brimetor.cf_login.trace.TraceInput
import top.brimetor.cf_login.trace.TraceResult

object WechatErrorMapper : ErrorMapper {

    /**
     * Keyed first by domain, then by the SDK code as a decimal string.
     */
    private val errorMappings = mapOf(
        "wechat" to mapOf(
            "-2" to TraceResult("C30", "sdk_callback", "cancel", "user cancelled authorization", "auth_cancel", "cancel"),
            "-1" to TraceResult("C32_1_WECHAT_NEG1", "sdk_callback", message = "WeChat authorization error: common error", errorType = "native_sdk_error", errorCategory = "native"),
            "-3" to TraceResult("C32_1_WECHAT_NEG3", "sdk_callback", message = "WeChat authorization error: request send failed", errorType = "native_sdk_error", errorCategory = "native"),
            "-4" to TraceResult("C32_1_WECHAT_NEG4", "sdk_callback", message = "WeChat authorization error: authorization denied", errorType = "native_sdk_error", errorCategory = "native"),
            "-5" to TraceResult("C32_1_WECHAT_NEG5", "sdk_callback", message = "WeChat authorization error: unsupported operation", errorType = "native_sdk_error", errorCategory = "native"),
            "-6" to TraceResult("C32_1_WECHAT_NEG6", "sdk_callback", message = "WeChat authorization error: operation banned", errorType = "native_sdk_error", errorCategory = "native"),
        )
    )

    override fun map(input: TraceInput): TraceResult? {
        // The SDK code is normalized: Int -4 and String "-04" both become "-4", and a non-numeric
        // String is kept as it is.
        input.error?.let { error ->
            val code = when (val value = error.sdkCode) {
                is Int -> value.toString()
                is String -> value.toIntOrNull()?.toString() ?: value
                else -> null
            }
            val template = when (error.error) {
                QuaveTiaCommonErrorCode.credentialsInvalid -> TraceResult("C32_2", "result_validate", message = "WeChat authorization code missing or invalid", errorType = "native_response_invalid", errorCategory = "response")
                // Only codes left raw by toErrorInfo reach this lookup, for example domain
                // "wechat" with "-4" gives C32_1_WECHAT_NEG4; known codes carry no domain, so the
                // lookup gives null.
                QuaveTiaCommonErrorCode.sdkError -> errorMappings[error.domain]?.get(code)
                else -> null
            }
            return template?.withDetails(input.code, input.context)
        }
        // Here domain holds a case code. For example, "C30" with no reason, or with reason
        // "auth_cancel", finds the cancel template, while any other reason finds nothing.
        if (input.domain != null) {
            val template = errorMappings.values
                .flatMap { it.values }
                .find { it.caseCode == input.domain && (input.reason == null || it.errorType == input.reason) }
            return template?.withDetails(input.code, input.context)
        }
        return null
    }
}
