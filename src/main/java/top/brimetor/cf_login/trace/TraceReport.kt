/*
 * Writes a resolved TraceResult onto a LoginTraceSpan: reportResult sets the outcome as success,
 * cancel or fail, then reportAttributes adds tags; reportError resolves an ErrorInfo first.
 */
package top.brimetor.cf_login.trace

import db.ErrorInfo

fun reportError(tracer: LoginTraceSpan, error: ErrorInfo) = tracer.reportResult(tracer.caseResolver().resolve(QuaveTiaTraceErrorInput(error)))


fun LoginTraceSpan.reportResult(result: TraceResult) {
    when (result.result) {
        "success" -> success(result.caseCode)
        "cancel" -> cancel(result.message, result.caseCode)
        else -> fail(result.message, null, result.caseCode)
    }
    reportAttributes(result)
}

fun LoginTraceSpan.reportAttributes(result: TraceResult) {
    setTag("cf.trace.contract_version", "span-manifest/v2")
    setTag("cf.result", result.result)
    setTag("cf.step.case_code", result.caseCode)
    // Success stops here; other results add error tags and, only for an Int http_status in
    // 100..599 such as 404, a status tag.
    if (result.result == "success") return

    setTag("error.type", result.errorType)
    setTag("error.message", result.message)
    setTag("cf.error.category", result.errorCategory)

    (result.context["http_status"] as? Int)
        ?.takeIf { it in 100..599 }
        ?.let { setTag("http.response.status_code", it) }
}
