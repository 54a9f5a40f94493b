package top.brimetor.cf_login.trace

class TraceResult(
    val caseCode: String,
    val stage: String = "",
    val result: String = "failure",
    val message: String,
    val errorType: String,
    val errorCategory: String,
    val context: Map<String, Any?> = emptyMap(),
    val fixedReason: String = message
) {
    /**
     * Only stage, context, fixedReason and errorType can change, and null keeps the current value. A new
     * context drops null-valued entries.
     */
    fun withDetails(
        stage: String? = null,
        context: Map<String, Any?>? = null,
        fixedReason: String? = null,
        errorType: String? = null
    ) = TraceResult(
        caseCode = caseCode,
        stage = stage ?: this.stage,
        result = result,
        message = message,
        errorType = errorType ?: this.errorType,
        errorCategory = errorCategory,
        context = context?.mapNotNull { (key, value) -> value?.let { key to it } }?.toMap() ?: this.context,
        fixedReason = fixedReason ?: this.fixedReason
    )
}
