package top.brimetor.cf_login.trace

interface LoginTraceSpan {
    /**
     * An omitted event means "C70".
     */
    fun success(caseCode: String = "C70")
    fun cancel(message: String?, caseCode: String)

    /**
     * An omitted tag map means an empty map.
     */
    fun createChild(name: String, attributes: Map<String, Any?> = emptyMap()): LoginTraceSpan
    fun close()
    fun setTag(key: String, value: Any?)

    /**
     * Returns a new TraceResultResolver on every call.
     */
    fun getMapper(): ErrorMapper = TraceResultResolver()

    /**
     * An omitted event stays null, and the fallback error name is "C32".
     */
    fun fail(message: String?, errorType: String? = null, caseCode: String = "C32")

    /**
     * Uses this tracer's own getMapper, so overriding the mapper also changes how this span
     * maps errors.
     */
    fun caseResolver(): TraceResolver =
        TraceResolver(getMapper(), TraceResultResolver(), TraceResultResolver.buildCase("C32"))
}
