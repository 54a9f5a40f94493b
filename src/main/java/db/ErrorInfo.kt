package db

import top.brimetor.cf_login.NamespacedKey

/** A login error: the cf_login key, the SDK's own code and domain, and the exception type. */
data class ErrorInfo(
    val error: NamespacedKey,
    val sdkCode: Any? = null,
    val domain: String? = null,
    val reason: String? = null,
) {
    val code get() = error
    val subCode get() = sdkCode
    val errorType get() = reason
    val exceptionType get() = reason

    fun toMap(): Map<String, Any?> = mapOf(
        "code" to error.key,
        "message" to error.message,
        "sdk_code" to sdkCode,
        "sdk_domain" to domain,
        "exception_type" to reason,
    ).filterValues { it != null }
}
