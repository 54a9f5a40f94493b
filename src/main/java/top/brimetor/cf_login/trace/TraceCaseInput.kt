package top.brimetor.cf_login.trace

data class TraceCaseInput(
    override val caseCode: String,
    override val stage: String? = null,
    override val context: Map<String, Any?> = emptyMap(),
    override val reason: String? = null,
) : TraceInput {
    /**
     * Replaces the generated toString, printing every field, context values included, under the
     * QuaveTiaTraceCaseInput label.
     */
    override fun toString(): String =
        "QuaveTiaTraceCaseInput(caseCode=$caseCode, stage=$stage, context=$context, reason=$reason)"
}
