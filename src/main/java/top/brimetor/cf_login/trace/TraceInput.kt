/*
 * Every property but context defaults to null; context maps a non-null error to sdk_code,
 * sdk_domain and exception_type, else empty.
 */
package top.brimetor.cf_login.trace

import db.ErrorInfo

interface TraceInput {
  val caseCode: String? get() = null
  val stage: String? get() = null

  val domain: String? get() = null
  val code: String? get() = null
  val reason: String? get() = null
  val error: ErrorInfo? get() = null

  val context: Map<String, Any?>
    get() = error?.let { ei -> mapOf("sdk_code" to ei.subCode, "sdk_domain" to ei.domain, "exception_type" to ei.exceptionType) }
      ?: emptyMap()
}
