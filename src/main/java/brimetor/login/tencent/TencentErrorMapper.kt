/*
 * Classifies login trace errors from the QQ provider into TraceResult case codes. Two nested
 * tables are keyed first by domain: qqErrors maps numeric Android SDK sub-codes under
 * com.tencent.tauth, and tencentErrors maps error codes under TencentOAuth. When the input carries
 * an ErrorInfo, map tries the domain table and then falls back on the common error code. Without
 * an ErrorInfo, it searches every table entry by case code. Each match gets stage and context
 * attached through withDetails, and null means the error is left unclassified.
 */
package brimetor.login.tencent

import com.brimetor.cf_login_tencent.QuaveTiaTencentErrorCode
import top.brimetor.cf_login.QuaveTiaCommonErrorCode
import top.brimetor.cf_login.trace.ErrorMapper
import top.brimetor.cf_login.trace.TraceInput
import top.brimetor.cf_login.trace.TraceResult

object TencentErrorMapper : ErrorMapper {
    /**
     * The inner keys are decimal strings, so map must turn an Int or padded String sub-code into
     * this form before lookup. The entries differ only in case code and message.
     */
    private val qqErrors = mapOf(
        "com.tencent.tauth" to mapOf(
            "-2" to TraceResult(
                "C32_1_QQ_ANDROID_NEG2",
                "sdk_callback",
                message = "QQ SDK authorization error: I/O error",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-3" to TraceResult(
                "C32_1_QQ_ANDROID_NEG3",
                "sdk_callback",
                message = "QQ SDK authorization error: URL error",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-4" to TraceResult(
                "C32_1_QQ_ANDROID_NEG4",
                "sdk_callback",
                message = "QQ SDK authorization error: JSON error",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-5" to TraceResult(
                "C32_1_QQ_ANDROID_NEG5",
                "sdk_callback",
                message = "QQ SDK authorization error: parameter error",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-6" to TraceResult(
                "C32_1_QQ_ANDROID_NEG6",
                "sdk_callback",
                message = "QQ SDK authorization error: unknown error",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-7" to TraceResult(
                "C32_1_QQ_ANDROID_NEG7",
                "sdk_callback",
                message = "QQ SDK authorization error: connection timeout",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-8" to TraceResult(
                "C32_1_QQ_ANDROID_NEG8",
                "sdk_callback",
                message = "QQ SDK authorization error: socket timeout",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-9" to TraceResult(
                "C32_1_QQ_ANDROID_NEG9",
                "sdk_callback",
                message = "QQ SDK authorization error: HTTP status error",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-10" to TraceResult(
                "C32_1_QQ_ANDROID_NEG10",
                "sdk_callback",
                message = "QQ SDK authorization error: network unavailable",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-15" to TraceResult(
                "C32_1_QQ_ANDROID_NEG15",
                "sdk_callback",
                message = "QQ SDK authorization error: QQ version too low",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-19" to TraceResult(
                "C32_1_QQ_ANDROID_NEG19",
                "sdk_callback",
                message = "QQ SDK authorization error: no authority",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-20" to TraceResult(
                "C32_1_QQ_ANDROID_NEG20",
                "sdk_callback",
                message = "QQ SDK authorization error: QQ not installed",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            "-21" to TraceResult(
                "C32_1_QQ_ANDROID_NEG21",
                "sdk_callback",
                message = "QQ SDK authorization error: QQ not logged in",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
        ),
    )

    /**
     * The inner keys here are error codes, not sub-codes, so these entries are reached through the
     * domain lookup on error.code.
     */
    private val tencentErrors = mapOf(
        "TencentOAuth" to mapOf(
            QuaveTiaTencentErrorCode.sdkAuthorizationFailed to TraceResult(
                "C32_1_QQ_IOS_AUTH_FAILED",
                "sdk_callback",
                message = "QQ authorization callback reported failure",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
            QuaveTiaTencentErrorCode.sdkNetworkUnavailable to TraceResult(
                "C32_1_QQ_IOS_NO_NETWORK",
                "sdk_callback",
                message = "QQ SDK reported network unavailable",
                errorType = "native_sdk_error",
                errorCategory = "native"
            ),
        )
    )

    override fun map(input: TraceInput): TraceResult? {
        val error = input.error
        if (error != null) {
            // Numeric sub-codes are normalized so that e.g. "-02" matches the "-2" entry.
            val subCode = when (val rawSubCode = error.subCode) {
                is Int -> rawSubCode.toString()
                is String -> rawSubCode.toIntOrNull()?.toString() ?: rawSubCode
                else -> null
            }
            // The domain table wins over the code fallback. For example, sdkAuthorizationFailed
            // with domain TencentOAuth gives C32_1_QQ_IOS_AUTH_FAILED, while the same code with no
            // domain gives the generic C32_1.
            val mapped = error.domain
                ?.let { tencentErrors[it]?.get(error.code) }
                ?: when (error.code) {
                    // credentialsInvalid maps to C32_2 whatever its domain.
                    QuaveTiaCommonErrorCode.credentialsInvalid -> TraceResult(
                        "C32_2",
                        "result_validate",
                        message = "QQ authorization credentials missing or invalid",
                        errorType = "native_response_invalid",
                        errorCategory = "response"
                    )
                    // This needs both a known domain and a listed sub-code. For example, domain
                    // com.tencent.tauth with subCode "-07" becomes "-7" and gives NEG7, while
                    // subCode -11 has no entry and yields null.
                    QuaveTiaCommonErrorCode.sdkError ->
                        error.domain
                            ?.let { qqErrors[it] }
                            ?.get(subCode)
                    QuaveTiaTencentErrorCode.sdkAuthorizationFailed,
                    QuaveTiaTencentErrorCode.sdkNetworkUnavailable -> TraceResult(
                        "C32_1",
                        "sdk_callback",
                        message = "native SDK authorization error",
                        errorType = "native_sdk_error",
                        errorCategory = "native"
                    )
                    else -> null
                }
            // input.code becomes the stage of the returned result.
            return mapped?.withDetails(
                stage = input.code,
                context = input.context,
            )
        }
        // Here the domain string is matched against case codes, and reason, if given, must equal
        // errorType. For example, domain C32_1_QQ_ANDROID_NEG8 with no reason gives the NEG8
        // entry. A reason other than native_sdk_error matches nothing, because every entry uses
        // that type.
        if (input.domain != null) {
            // The flattened list is rebuilt on each call. The case codes are distinct across both
            // tables, so at most one entry matches.
            return (qqErrors.values.flatMap { it.values } + tencentErrors.values.flatMap { it.values })
                .firstOrNull {
                    it.caseCode == input.domain && (input.reason == null || it.errorType == input.reason)
                }
                ?.withDetails(
                    stage = input.code,
                    context = input.context,
                )
        }
        return null
    }
}
