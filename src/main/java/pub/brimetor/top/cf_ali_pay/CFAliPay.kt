/*
 * Runs an Alipay payment for a Flutter method call and reports one PayResult through a callback,
 * with telemetry spans around each step. pay() first settles any earlier payment as unknown. It
 * then stores a fresh token, trace, order id and callback, checks the app is installed and hands
 * off to startAliPay, which runs the SDK on an IO thread and resumes in MainScope. A result only
 * counts if the token still matches; onPayResult then maps the SDK status, closes the trace and
 * clears the callback. releaseWait and dispose end the wait early with an unknown result, and
 * checkInstalled uses its own separate trace.
 */
package pub.brimetor.top.cf_ali_pay

import android.app.Activity
import android.content.Context
import galderen.ali.AliLogger
import galderen.ali.PayStateCallback
import com.alipay.sdk.app.PayTask
import install.AlipayInstallChecker
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pay.trace.PayTelemetry
import pay.trace.PayTraceRequest
import pay.trace.TelemetrySession
import pay.trace.TraceSpan
import payment.PayResult

internal object CFAliPay {
    /**
     * Callback for the payment in flight; each path that invokes it also clears it, so a payment
     * is reported once.
     */
    private var pendingResult: PayStateCallback? = null
    private var orderId: String? = null
    /**
     * Identity token of the current pay() call, compared by reference in startAliPay so results
     * from replaced calls are ignored.
     */
    private var currentToken: Any? = null
    /**
     * Trace of the current payment; null outside a payment, and every span call on it is a safe
     * call that is skipped when it is null.
     */
    private var telemetryTrace: TelemetrySession? = null
    /**
     * Kept in fields so releaseWait can mark the launch and await spans unknown if the wait is cut
     * short.
     */
    private var launchSpan: TraceSpan? = null
    private var awaitSpan: TraceSpan? = null

    /**
     * Turns the raw SDK map into a PayResult, records a parse span and the trace outcome, then
     * delivers the result and drops the trace. A null map, which also arises when the pay task
     * threw, counts as a failure with code -3.
     */
    private fun onPayResult(sdkResult: Map<String, String>?) {
        // Takes and clears the await span first so it is ended exactly once.
        val orphanAwaitSpan = awaitSpan
        awaitSpan = null
        if (sdkResult == null) {
            orphanAwaitSpan?.fail("empty sdk result", "A31_4")
        } else {
            orphanAwaitSpan?.succeed("A70")
        }
        AliLogger.log("alipay app 异步回调 result:$sdkResult")
        val result = if (sdkResult == null) {
            val parseSpan = telemetryTrace?.startSpan("pay.alipay.parse_result")
            parseSpan?.attribute("cf.native.result_code", "null")
                ?.attribute("cf.native.result_msg", "empty sdk result")
                ?.attribute("cf.native.unknown", false)
                ?.fail("empty sdk result", "A31_4")
            PayResult(
                success = false,
                code = -3,
                message = "Alipay did not return a payment result.",
            )
        } else {
            // A missing resultStatus becomes the string "null", which falls to the failure branch
            // below.
            val status = sdkResult["resultStatus"] ?: "null"
            // A blank memo becomes null, so the span message falls back to the mapped message.
            val memo = sdkResult["memo"]?.takeIf { it.isNotBlank() }
            // For example, resultStatus "8000" maps to code -100000, which becomes "unknown"
            // below, so the parse span is marked unknown with case code "A60" and the trace
            // finishes as "unknown".
            val mapped = when (status) {
                "9000" -> PayResult(
                    success = true,
                    code = 0,
                    message = "Alipay reported a successful payment.",
                    status = status,
                    raw = sdkResult,
                )
                "6001" -> PayResult(
                    success = false,
                    code = -2,
                    message = "Alipay payment was cancelled.",
                    status = status,
                    raw = sdkResult,
                )
                "6004", "8000" -> PayResult(
                    success = false,
                    code = -100000,
                    message = "The Alipay payment result could not be confirmed.",
                    status = status,
                    raw = sdkResult,
                )
                else -> PayResult(
                    success = false,
                    code = -3,
                    message = "Alipay reported that the payment failed.",
                    status = status,
                    raw = sdkResult,
                )
            }
            val result = when {
                mapped.success -> "success"
                mapped.code == -2 -> "cancel"
                mapped.code == -100000 -> "unknown"
                else -> "fail"
            }
            // The parse span uses "A31_5" for failures, while the trace outcome below uses "A31".
            val parseSpanStatus = when (result) {
                "success" -> "A70"
                "cancel" -> "A40"
                "unknown" -> "A60"
                else -> "A31_5"
            }
            val parseSpan = telemetryTrace?.startSpan("pay.alipay.parse_result")
            parseSpan?.attribute("cf.native.result_code", status)
                ?.attribute("cf.alipay.result_status", status)
                ?.attribute("cf.native.result_msg", memo ?: mapped.message)
                ?.attribute("cf.native.unknown", result == "unknown")
            when (result) {
                "success" -> parseSpan?.succeed(parseSpanStatus)
                "cancel" -> parseSpan?.cancel(parseSpanStatus)
                "unknown" -> parseSpan?.markUnknown(parseSpanStatus)
                else -> parseSpan?.fail(mapped.message, parseSpanStatus)
            }
            mapped
        }
        // Recomputed from the final result so the null branch, which skipped the mapping above, is
        // classified too; a null map gives "fail".
        val traceResult = when {
            result.success -> "success"
            result.code == -2 -> "cancel"
            result.code == -100000 -> "unknown"
            else -> "fail"
        }
        val traceStatus = when (traceResult) {
            "success" -> "A70"
            "cancel" -> "A40"
            "unknown" -> "A60"
            else -> "A31"
        }
        // finishSpan yields the span keys attached to the result; without a trace the list is
        // empty.
        val spanKeys = telemetryTrace?.finishSpan(
            result = traceResult,
            errorMessage = if (sdkResult == null) "empty sdk result" else result.message,
            caseCode = traceStatus,
        ) ?: emptyList()
        // Callback and trace are cleared afterwards, so a later releaseWait finds nothing left to
        // settle for this payment.
        pendingResult?.onPayState(result.withTelemetryKeys(spanKeys))
        pendingResult = null
        telemetryTrace = null
    }

    /**
     * Checks installation under its own trace, independent of the payment fields, and returns the
     * map built by withSpanKeys with an installed flag. A check that throws is recorded as an
     * error and reported as not installed.
     */
    fun checkInstalled(context: Activity, call: MethodCall): Map<String, Any?> {
        val trace = PayTelemetry.startTrace(
            appContext = context,
            request = PayTraceRequest.fromCall(
                call = call,
                payType = "alipay",
                channelName = "cf_ali_pay",
            ),
            initialStepName = "pay.alipay.check_installed",
        )
        val span = trace.startSpan("pay.alipay.check_installed")
        return try {
            val installed = AlipayInstallChecker.isInstalled(context)
            span.attribute("cf.native.status", if (installed) "installed" else "not_installed")
                .attribute("cf.native.result_code", if (installed) "installed" else "not_installed")
            if (installed) {
                span.succeed("A70")
            } else {
                span.fail("alipay is not installed", "A11_1")
            }
            trace.finishSpan(
                result = if (installed) "success" else "fail",
                errorMessage = if (installed) null else "alipay is not installed",
                caseCode = if (installed) "A70" else "A11_1",
            )
            trace.withSpanKeys(mapOf("installed" to installed))
        } catch (error: Throwable) {
            span.attribute("cf.native.status", "error")
                .attribute("cf.native.result_msg", error.message ?: "alipay install check failed")
                .fail(error.message ?: "alipay install check failed", "A31_1")
            trace.finishSpan("fail", error.message, "A31")
            trace.withSpanKeys(mapOf("installed" to false))
        }
    }

    /**
     * Plain check without telemetry; pay() uses it to decide whether to launch the SDK.
     */
    fun isAlipayInstalled(context: Context): Boolean {
        return AlipayInstallChecker.isInstalled(context)
    }

    /**
     * Opens the launch and await spans, then runs PayTask.payV2 on Dispatchers.IO inside
     * MainScope, so the code after withContext, including onPayResult, runs on the main
     * dispatcher.
     */
    private fun startAliPay(activity: Activity, orderId: String, payString: String, token: Any) {
        val launchSpan = telemetryTrace?.startSpan("pay.alipay.launch_pay_task")
        this.launchSpan = launchSpan
        AliLogger.log("alipay startAliPay:orderId->$orderId")
        // Opened before the task starts; onPayResult or releaseWait ends it.
        awaitSpan = telemetryTrace?.startSpan("pay.alipay.await_result")?.also { it.setName("sdk_waiting") }
        MainScope().launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching turns an SDK exception into a failed Result instead of letting it
                // escape the coroutine.
                runCatching {
                    val task = PayTask(activity)
                    task.payV2(payString, true)
                }
            }
            // A newer pay() or releaseWait() has replaced this call; its result is dropped.
            if (currentToken !== token) {
                AliLogger.log("忽略已替换的支付宝调用结果:orderId->$orderId")
                return@launch
            }
            // Uses the span captured at launch, not the field, which releaseWait may already have
            // cleared.
            val runningLaunchSpan = launchSpan
            result.exceptionOrNull()?.let { error ->
                runningLaunchSpan?.fail(error.message ?: "alipay pay task failed", "A31_2")
            }
            if (result.isSuccess) {
                runningLaunchSpan?.succeed("A70")
            }
            this@CFAliPay.launchSpan = null
            // getOrNull gives null on failure, so a thrown task reaches onPayResult as an empty
            // result.
            onPayResult(result.getOrNull())
        }
    }

    /**
     * Ends the current wait early: clearing the token makes the in-flight coroutine drop its SDK
     * result, open spans and the trace are marked unknown, and the callback gets
     * PayResult.unknown. With no id it always applies; with an id only on a match, so
     * releaseWait("B") while order "A" is pending does nothing.
     */
    fun releaseWait(expectedOrderId: String? = null) {
        if (expectedOrderId == null || expectedOrderId == orderId) {
            currentToken = null
            orderId = null
            launchSpan?.markUnknown("A60")
            launchSpan = null
            awaitSpan?.markUnknown("A60")
            awaitSpan = null
            val spanKeys = telemetryTrace?.finishSpan("unknown", "payment wait released", "A60") ?: emptyList()
            telemetryTrace = null
            // The callback is detached before it is invoked, so a call back into this object
            // cannot deliver it twice.
            val callback = pendingResult
            pendingResult = null
            callback?.onPayState(
                PayResult.unknown(
                    "The Alipay payment wait ended before the result was confirmed.",
                ).withTelemetryKeys(spanKeys),
            )
        }
    }

    /**
     * Same as an unconditional releaseWait, settling any pending payment as unknown.
     */
    fun dispose() = releaseWait()

    fun pay(context: Activity, call: MethodCall, result: MethodChannel.Result) {
        // Settles any earlier unfinished payment as unknown before its fields are overwritten.
        releaseWait()
        // A new object on each call, so reference equality identifies this call alone.
        val token = Any()
        currentToken = token
        telemetryTrace = PayTelemetry.startTrace(
            appContext = context,
            request = PayTraceRequest.fromCall(
                call = call,
                payType = "alipay",
                channelName = "cf_ali_pay",
            ),
        )
        // A missing orderId becomes an empty string, which releaseWait("") would then match.
        val nextOrderId = call.argument<String>("orderId") ?: ""
        orderId = nextOrderId
        val orderInfo = call.argument<String>("data") ?: ""

        // Set before the install check, since the not-installed path replies through it too.
        pendingResult = PayStateForwarder(result)
        // Without the app, the payment fails at once with code -4, the trace and callback are
        // cleared, and no SDK call is made.
        if (!isAlipayInstalled(context)) {
            val checkSpan = telemetryTrace?.startSpan("pay.alipay.check_installed")
            checkSpan?.fail("payment app not installed", "A11_1")
            val paymentResult = PayResult(
                success = false,
                code = -4,
                message = "Alipay is not installed.",
            )
            val traceKeys = telemetryTrace?.finishSpan(
                result = "fail",
                errorMessage = "payment app not installed",
                caseCode = "A31",
            ) ?: emptyList()
            pendingResult!!.onPayState(paymentResult.withTelemetryKeys(traceKeys))
            telemetryTrace = null
            pendingResult = null
            return
        }
        telemetryTrace?.startSpan("pay.alipay.check_installed")?.succeed("A70")

        startAliPay(context, nextOrderId, orderInfo, token)
    }

    /**
     * Returns a copy whose extras gain the span keys under "cfTelemetrySpanKeys", replacing any
     * earlier value for that key.
     */
    private fun PayResult.withTelemetryKeys(spanKeys: List<String>): PayResult {
        return copy(extras = extras + ("cfTelemetrySpanKeys" to spanKeys))
    }
}
