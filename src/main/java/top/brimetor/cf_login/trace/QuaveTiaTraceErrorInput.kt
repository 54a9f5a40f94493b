/*
 * Carries an ErrorInfo as a TraceInput, exposing the optional stage as its code.
 */
package top.brimetor.cf_login.trace

import db.ErrorInfo

data class QuaveTiaTraceErrorInput(
    override val error: ErrorInfo,
    override val stage: String? = null
) : TraceInput {
    override val code: String?
        get() = stage
}
