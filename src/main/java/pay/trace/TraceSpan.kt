/*
 * Wraps an optional tracing span as one step that can be annotated and then ended once. A
 * TraceSpan built by Factory.create has no backing span, so its attributes are passed to
 * TelemetrySession.setAttribute with a null span, and finish ends nothing. cancel, fail, succeed
 * and markUnknown all call finish with a result string.
 */
package pay.trace

import io.opentelemetry.cf.android.Span
import java.util.concurrent.atomic.AtomicBoolean

class TraceSpan(
    private val name: String,
    private val span: Span?,
) {
    /**
     * Only the first finish call takes effect, whatever its outcome; later calls return at once,
     * including calls from other threads.
     */
    private val finished = AtomicBoolean(false)

    companion object Factory {
        fun create(name: String): TraceSpan {
            return TraceSpan(name, null)
        }
    }

    // 给当前步骤新增属性
    fun addAttribute(key: String, value: Any?): TraceSpan {
        TelemetrySession.setAttribute(span, key, value)
        return this
    }
    fun attribute(key: String, value: Any?) = addAttribute(key, value)

    fun cancel(stepCaseCode: String?) {
        finish("cancel", null, stepCaseCode)
    }

    /**
     * 设置当前步骤名称
     */
    fun setName(name: String): TraceSpan {
        // This adds an event with the given name to the span; the name field passed to the
        // constructor stays unchanged.
        runCatching {
            span?.addEvent(name)
        }
        return this
    }

    // 标记当前步骤失败
    fun fail(message: String, stepCaseCode: String?) {
        finish("fail", message, stepCaseCode)
    }

    // 结束当前步骤
    fun finish(
        result: String = "success",
        errorMessage: String? = null,
        stepCaseCode: String? = null,
    ) {
        if (!finished.compareAndSet(false, true)) return
        // The finished flag is set before this null check, so a step without a span is also marked
        // done.
        val current = span ?: return
        addAttribute("cf.result", result)
        addAttribute("cf.step.case_code", stepCaseCode)
        // error.message is recorded only for "fail". Every other result, including "cancel" and
        // "unknown", gets an OK status below.
        if (result == "fail") {
            addAttribute("error.message", errorMessage)
        }
        addAttribute("cf.step_role", "atomic")
        // Kept separate from the next block, so an exception while setting the status still lets
        // finish() run.
        runCatching {
            if (result == "fail") {
                current.setStatusError(errorMessage ?: "failed")
            } else {
                current.setStatusOk()
            }
        }
        runCatching {
            current.finish()
        }
    }

    // 标记当前步骤成功
    fun succeed(stepCaseCode: String?) {
        finish("success", null, stepCaseCode)
    }

    // 标记当前步骤未知
    fun markUnknown(stepCaseCode: String?) {
        finish("unknown", null, stepCaseCode)
    }
}
