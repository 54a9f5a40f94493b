/*
 * A LoginTraceSpan that ignores every call; createChild returns this same object, so it can stand
 * in wherever a span is required.
 */
package top.brimetor.cf_login.trace

object NoOpTraceSpan : LoginTraceSpan {
    override fun setTag(key: String, value: Any?) {}
    override fun createChild(name: String, attributes: Map<String, Any?>): LoginTraceSpan = this
    override fun success(caseCode: String) {}
    override fun fail(message: String?, errorType: String?, caseCode: String) {}
    override fun cancel(message: String?, caseCode: String) {}
    override fun close() {}
}
