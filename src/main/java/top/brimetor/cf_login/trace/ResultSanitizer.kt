/*
 * Validates a TraceResult and rebuilds it from token-shaped fields, returning null when caseCode,
 * result, errorType, errorCategory or fixedReason fails the checks. Failures and cancels get a
 * message built from the trimmed reason, the stage and the whitelisted context entries.
 */
package top.brimetor.cf_login.trace

class ResultSanitizer {
    fun sanitize(value: TraceResult): TraceResult? {
        val caseCode = toToken(value.caseCode) ?: return null
        if (value.result !in setOf("success", "failure", "cancel")) return null
        // A success keeps only caseCode; stage, message, type, category and context are blanked.
        if (value.result == "success") return TraceResult(caseCode, "", "success", "", "", "", emptyMap())
        val type = toToken(value.errorType) ?: return null
        val category = toToken(value.errorCategory) ?: return null
        val reason = value.fixedReason.trim()
        if (reason.isEmpty() || reason.any { it < ' ' || it == '\u007f' }) return null

        val stageToken = toToken(value.stage)
        // os_code, api_code and http_status must be Int, sdk_code may be Int or token, other
        // values must be tokens; keys outside allowedContextKeys are dropped.
        val context = value.context.mapNotNull { (key, raw) ->
            val normal = when (key) {
                "os_code", "api_code", "http_status" -> raw as? Int
                "sdk_code" -> raw as? Int ?: toToken(raw)
                else -> toToken(raw)
            } ?: return@mapNotNull null
            if (key in allowedContextKeys) key to normal else null
        }.toMap()

        // Context parts follow allowedContextKeys order, e.g. reason timeout, stage auth and
        // http_status 503 give "timeout; stage=auth; http_status=503", cut to 512 chars.
        val message = (listOfNotNull(reason, stageToken?.let { "stage=$it" }) +
            allowedContextKeys.mapNotNull { key -> context[key]?.let { "$key=$it" } })
            .joinToString("; ")
            .take(512)

        // A stage that is not a token becomes empty, and fixedReason is passed on untrimmed.
        return TraceResult(caseCode, stageToken.orEmpty(), value.result, message, type, category, context, value.fixedReason)
    }

    companion object {
        private val allowedContextKeys = listOf(
            "api_code", "http_status", "sdk_code", "sdk_domain", "exception_type", "os_code"
        )

        // Accepts only short strings made of safe token characters.
        private fun toToken(value: Any?): String? {
            val raw = value as? String ?: return null
            if (raw.isEmpty() || raw.length > 128 || !raw.matches(Regex("[A-Za-z0-9_.:,|+\\-]+"))) return null
            return raw
        }
    }
}
