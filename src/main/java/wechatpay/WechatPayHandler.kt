/*
 * Connects Flutter method calls to WeChat Pay on Android. `pay` parses the order JSON, registers
 * the app, and then either opens a mini program or sends a PayReq; in the PayReq case the channel
 * result is held until the WeChat SDK calls `onPayResult`. The singleton holds one pending attempt
 * at a time: the channel result, the order id, a random extData token and the prepay id. A new
 * `pay` call or `releasePendingResult` answers any earlier attempt as unknown before going on.
 * Each attempt has its own telemetry session, which `sendResult` finishes, and the span keys it
 * returns go back to Dart inside the result map.
 */
package wechatpay

import android.content.Context

import com.tencent.mm.opensdk.modelpay.PayReq

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.UUID

import org.json.JSONObject

import top.brimetor.cf_wechat.WechatInstance
import top.brimetor.cf_wechat.model.WxResult

import callback.WxCallback

import paycommon.PayConfig
import payment.PayResult

import pay.trace.PayTelemetry
import pay.trace.PayTraceRequest
import pay.trace.TelemetrySession
import pay.trace.TraceSpan

object WechatPayHandler: WxCallback {

    /**
     * Channel result waiting for the WeChat callback. It is set just before sendReq and cleared
     * once the callback, a send failure or a release answers it.
     */
    var pendingResult: MethodChannel.Result? = null
    /**
     * Order id from the call. `releasePendingResult` compares against it, so releasing a different
     * order leaves this wait alone.
     */
    var pendingOrderId: String? = null
    /**
     * Random UUID sent as PayReq.extData and expected back in the callback, tying the callback to
     * this attempt.
     */
    private var extDataToken: String? = null
    private var pendingPrepayId: String? = null
    private var cachedAppId: String? = null
    /**
     * Telemetry for the current attempt. `sendResult` and the early-failure paths set it to null
     * after finishing, so the next attempt starts clean.
     */
    private var telemetrySession: TelemetrySession? = null
    /**
     * Span left open while waiting for WeChat. It is closed by the callback, a send failure or a
     * release.
     */
    private var callbackSpan: TraceSpan? = null

    fun onRequest(result: WxResult) {
    }

    fun onShowMessage(result: WxResult) {
    }

    override fun onPayResult(result: WxResult) {
        // A callback arriving with no waiting result (already answered or released) is dropped.
        val waiting = pendingResult ?: return
        val callbackExtData = result.data?.get("extData") as? String
        val callbackPrepayId = result.data?.get("prepayId") as? String
        // A blank field counts as matching. Only a present value that differs from the stored one
        // rejects the callback, for example the extData UUID of an earlier attempt.
        val identityMatches = (callbackExtData.isNullOrBlank() || callbackExtData == extDataToken) &&
            (callbackPrepayId.isNullOrBlank() || callbackPrepayId == pendingPrepayId)
        if (!identityMatches) {
            WechatPayLogger.logInfo("忽略微信迟到回调:extData=$callbackExtData,prepayId=$callbackPrepayId")
            return
        }
        // A callback without extData cannot be tied to this attempt, so it is answered as unknown
        // rather than success or fail.
        if (callbackExtData.isNullOrBlank()) {
            WechatPayLogger.logInfo("微信回调缺少调用标识，按结果未知查询订单")
            callbackSpan?.markUnknown("W60")
            callbackSpan = null
            sendResult(
                waiting,
                PayResult.failure("The WeChat callback could not be matched to this payment attempt."),
                "unknown",
                "callback identity unavailable",
                "W60"
            )
            pendingResult = null
            return
        }
        callbackSpan?.succeed("W70")
        callbackSpan = null
        WechatPayLogger.logInfo(
            "微信支付跳转后返回:code:" + result.code + ",message:" + result.msg +
                    ",data:" + result.data
        )
        val rawMessage = result.msg.trim()
        // Code -2, or a message containing the Chinese word for cancel, counts as cancel. Code 0
        // still wins because it is tested first in the `when` below.
        val isCancel = result.code == -2 || rawMessage.contains("取消")
        val status = when {
            result.code == 0 -> "success"
            isCancel -> "cancel"
            else -> "fail"
        }
        val statusMessage = when (status) {
            "success" -> "WeChat reported a successful payment."
            "cancel" -> "WeChat payment was cancelled."
            else -> "WeChat reported that the payment failed."
        }
        // A failure closes the parse span with W31_6, while the final `sendResult` below receives
        // the broader W31.
        val spanCode = when (status) {
            "success" -> "W70"
            "cancel" -> "W40"
            else -> "W31_6"
        }
        val parseSpan = telemetrySession?.startSpan("pay.wechat.parse_result")
        parseSpan?.addAttribute("cf.native.result_code", result.code)
            ?.addAttribute("cf.native.result_msg", rawMessage.ifEmpty { statusMessage })
            ?.addAttribute("cf.native.unknown", false)
        if (status == "success") {
            parseSpan?.succeed(spanCode)
        } else if (status == "cancel") {
            parseSpan?.cancel(spanCode)
        } else {
            parseSpan?.fail(statusMessage, spanCode)
        }
        // An exception while replying is only logged; the pending result and session are still
        // cleared below.
        try {
            sendResult(
                waiting,
                PayResult(
                    success = result.code == 0,
                    code = result.code,
                    message = statusMessage,
                    status = result.code.toString(),
                    raw = (result.data ?: emptyMap<Any?, Any?>()) + mapOf("sdkMessage" to result.msg)
                ),
                status,
                statusMessage,
                if (status == "fail") "W31" else spanCode
            )
        } catch (throwable: Exception) {
            WechatPayLogger.logError("callback message error :${throwable.message}")
        }
        pendingResult = null
        telemetrySession = null

    }

    private fun sendResult(
        result: MethodChannel.Result?,
        payResult: PayResult,
        status: String,
        message: String?,
        code: String
    ) {
        // Finishes the session's root span even when `result` is null, as in a release with
        // nothing pending. The returned span keys are attached under cfTelemetrySpanKeys, and an
        // empty list is used when there is no session.
        val spanKeys = telemetrySession?.finishSpan(status, message, code) ?: emptyList()
        result?.success(payResult.toMap() + ("cfTelemetrySpanKeys" to spanKeys))
        telemetrySession = null
    }

    private fun replyError(
        result: MethodChannel.Result,
        message: String,
        code: Int = -1
    ) {
        result.error(code.toString(), message, null)
    }

    private fun registerApp(context: Context) {
        // Registration is skipped once an app id is cached and the SDK instance exists. Otherwise
        // the appId is read from config, a blank value throws, and this object is added as the SDK
        // callback.
        if (!cachedAppId.isNullOrBlank() && WechatInstance.getApi() != null) return
        val appId = PayConfig.get("wechat", "appId", context)
        if (appId.isBlank()) {
            throw IllegalStateException("wechat/android/appId is missing from manifest.json")
        }
        WechatPayLogger.logInfo("appId:$appId")
        WechatInstance.initWechat(context, appId)
        WechatInstance.addCallback(this)
        cachedAppId = appId
    }

    /**
     * 调起微信支付
     */
    fun pay(
        context: Context,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Answers any earlier waiting call as unknown and clears its identity before the new trace
        // starts, keeping one attempt pending at a time.
        releasePendingResult(null)
        telemetrySession = PayTelemetry.startTrace(
            context,
            PayTraceRequest.fromCall(call, "wechat", "cf_wechat_pay")
        )
        val initSpan = telemetrySession?.startSpan("pay.wechat.init_sdk")
        // An init failure finishes the trace and replies with a channel error coded "-1" instead
        // of a PayResult map.
        try {
            registerApp(context)
            initSpan?.succeed("W70")
        } catch (throwable: Exception) {
            WechatPayLogger.logInfo("初始化微信配置失败")
            initSpan?.fail(throwable.message ?: "wechat init failed", "W31_1")
            telemetrySession?.finishSpan("fail", throwable.message, "W31")
            replyError(result, "WeChat Pay could not be initialized.")
            telemetrySession = null
            return
        }

        val dataString: String = call.argument<String>("data") ?: ""
        WechatPayLogger.logInfo("发起微信支付--->data:$dataString")
        val parseSpan = telemetrySession?.startSpan("pay.wechat.parse_order")
        // `parsePayData` returns null for text that is not a JSON object, which ends the call with
        // a channel error.
        val data = parsePayData(dataString)
        if (data == null) parseSpan?.fail("invalid pay data", "W31_2") else parseSpan?.succeed("W70")
        if (data == null) {
            WechatPayLogger.logInfo("发起微信支付失败--->参数不完整")
            telemetrySession?.finishSpan("fail", "invalid pay data", "W31")
            telemetrySession = null
            replyError(result, "WeChat Pay parameters are missing or invalid.")
            return
        } else {
            val miniUsername = data.optString("miniprogram_username").trim()
            val miniPath = data.optString("miniprogram_path").trim()
            // When both mini program fields are present, the contract flow runs instead of PayReq
            // and nothing is left pending. It replies at once: unknown (-100000) if the mini
            // program opened, fail (-3) otherwise. An exception while opening counts as not
            // opened.
            if (miniUsername.isNotEmpty() && miniPath.isNotEmpty()) {
                val opened = runCatching {
                    WechatInstance.openMiniProgram(miniUsername, miniPath)
                }.getOrElse {
                    WechatPayLogger.logError("发起微信签约失败:${it.message}")
                    false
                }
                if (opened) {
                    sendResult(
                        result,
                        PayResult(false, -100000, "The WeChat Pay contract result has not been confirmed.", "", emptyMap()),
                        "unknown",
                        "mini program opened",
                        "W60"
                    )
                } else {
                    sendResult(
                        result,
                        PayResult(false, -3, "The WeChat Pay contract could not be opened.", "", emptyMap()),
                        "fail",
                        "mini program failed",
                        "W31"
                    )
                }
                return
            } else if (!data.has("appid") || !data.has("sign")) {
                WechatPayLogger.logInfo("发起微信支付失败--->参数不完整")
                telemetrySession?.startSpan("pay.wechat.validate_order")
                    ?.fail("required field missing", "W31_3")
                telemetrySession?.finishSpan("fail", "required field missing", "W31")
                telemetrySession = null
                replyError(result, "Required WeChat Pay parameters are missing.")
                return
            }
        }
        telemetrySession?.startSpan("pay.wechat.validate_order")?.succeed("W70")
        // The result is held before sendReq so the callback can find it; the failure path below
        // clears it again.
        pendingResult = result
        pendingOrderId = call.argument<String>("orderId")
        extDataToken = UUID.randomUUID().toString()
        pendingPrepayId = data.optString("prepayid")
        val sendSpan = telemetrySession?.startSpan("pay.wechat.send_request")
        callbackSpan = telemetrySession?.startSpan("pay.wechat.await_callback")
        try {
            val req = PayReq()
            req.appId = data.optString("appid")
            req.partnerId = data.optString("partnerid")
            req.prepayId = data.optString("prepayid")
            req.packageValue = data.optString("package")
            req.nonceStr = data.optString("noncestr")
            req.timeStamp = data.optString("timestamp")
            req.sign = data.optString("sign")
            req.extData = extDataToken
            // A null API and a `false` return from sendReq both count as rejection and reach the
            // catch through the thrown message.
            val accepted = WechatInstance.getApi()?.sendReq(req) == true
            if (!accepted) {
                throw IllegalStateException("WeChat did not accept the payment request.")
            }
            sendSpan?.succeed("W70")
        } catch (throwable: Throwable) {
            sendSpan?.fail(throwable.message ?: "wechat pay request failed", "W31_4")
            callbackSpan?.fail(throwable.message ?: "wechat callback was not started", "W31_4")
            callbackSpan = null
            sendResult(
                result,
                PayResult(
                    false,
                    -3,
                    "The WeChat Pay request could not be sent.",
                    "",
                    throwable.message?.let { mapOf("sdkMessage" to it) } ?: emptyMap()
                ),
                "fail",
                throwable.message ?: "wechat pay request failed",
                "W31"
            )
            pendingResult = null
            return
        }
    }

    /** 微信支付的data数据转成json */
    private fun parsePayData(data: String): JSONObject? {
        // Returns null instead of throwing when the text cannot be parsed.
        return runCatching { JSONObject(data) }.getOrNull()
    }

    fun checkInstalled(context: Context, call: MethodCall): Map<String, Any?> {
        // Uses its own local trace, so the pay attempt's `telemetrySession` and pending fields are
        // untouched.
        val telemetry = PayTelemetry.startTrace(
            context,
            PayTraceRequest.fromCall(call, "wechat", "cf_wechat_pay"),
            "pay.wechat.check_installed"
        )
        val span = telemetry.startSpan("pay.wechat.check_installed")
        // Any error, including a missing appId from `registerApp`, is returned as installed=false
        // with W31 rather than thrown to the caller.
        return try {
            val installed = isInstalled(context)
            span.addAttribute(
                "cf.native.status",
                if (installed) "installed" else "not_installed"
            )
                .addAttribute(
                    "cf.native.result_code",
                    if (installed) "installed" else "not_installed"
                )
            if (installed) {
                span.succeed("W70")
            } else {
                span.fail("wechat is not installed", "W11_1")
            }
            telemetry.finishSpan(
                if (installed) "success" else "fail",
                if (installed) null else "wechat is not installed",
                if (installed) "W70" else "W11_1"
            )
            telemetry.withSpanKeys(mapOf("installed" to installed))
        } catch (throwable: Throwable) {
            span.addAttribute("cf.native.status", "error")
                .addAttribute(
                    "cf.native.result_msg",
                    throwable.message ?: "wechat install check failed"
                )
                .fail(throwable.message ?: "wechat install check failed", "W31_1")
            telemetry.finishSpan("fail", throwable.message, "W31")
            telemetry.withSpanKeys(mapOf("installed" to false))
        }
    }

    fun isInstalled(context: Context): Boolean {
        // Registers first, which throws IllegalStateException when no appId is configured.
        registerApp(context)
        return WechatInstance.isAppInstalled(context)
    }

    /** 释放微信支付结果缓存 */
    fun releasePendingResult(orderId: String? = null) {
        // A null orderId releases unconditionally. A non-null one releases only when it equals the
        // pending order; for example, releasing "A" while "B" waits does nothing.
        if (orderId != null && orderId != pendingOrderId) return
        callbackSpan?.markUnknown("W60")
        callbackSpan = null
        val result = pendingResult
        pendingResult = null
        pendingOrderId = null
        extDataToken = null
        pendingPrepayId = null
        // Runs even with nothing pending. `sendResult` then skips the reply but still finishes any
        // open telemetry session.
        sendResult(
            result,
            PayResult.failure("The WeChat Pay wait ended before the result was confirmed."),
            "unknown",
            "payment wait released",
            "W60"
        )
    }

}
