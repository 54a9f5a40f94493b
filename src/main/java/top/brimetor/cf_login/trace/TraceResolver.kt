/*
 * Tries the classifier, then the fallback mapper, returning the first result that passes
 * ResultSanitizer, with a thrown exception counting as no result. If neither yields one, returns
 * fallbackResult, sanitized if it passes, else unchanged.
 */
package top.brimetor.cf_login.trace

class TraceResolver(
    private val classifier: ErrorMapper,
    private val fallback: ErrorMapper,
    private val fallbackResult: TraceResult
) {
    private val sanitizer = ResultSanitizer()

    fun resolve(input: TraceInput): TraceResult {
        listOf(classifier, fallback).forEach { mapper ->
            try {
                val result = mapper.map(input)
                if (result != null) {
                    sanitizer.sanitize(result)?.let { return it }
                }
            } catch (e: Throwable) {
                // a failing mapper is skipped
            }
        }
        return sanitizer.sanitize(fallbackResult) ?: fallbackResult
    }
}
