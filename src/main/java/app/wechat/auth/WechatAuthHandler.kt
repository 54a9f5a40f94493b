/*
 * Routes Flutter method-channel calls for WeChat init, install check and authorization. Each call
 * gets a root trace span that must be closed and the channel result answered once. Authorization
 * is asynchronous: startAuth keeps the channel result, span and SDK callback in singleton fields,
 * registers the callback and launches the SDK. The answer comes later from processAuthResult, or
 * from clearPendingAuth when a new auth starts, the app resumes with nothing pending, or the
 * resume timeout fires. processAuthResult empties the pending fields before answering, so a late
 * or repeated SDK callback finds nothing and is ignored.
 */
package app.wechat.auth

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.config.ManifestConfig
import callback.WechatCallback
import db.ErrorInfo
import db.LoginResult
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import logging.Logger
import top.brimetor.cf_login.QuaveTiaCode
import top.brimetor.cf_login.QuaveTiaCommonErrorCode
import top.brimetor.cf_login.trace.QuaveTiaNativeTracer
import top.brimetor.cf_login.trace.LoginTraceSpan
import top.brimetor.cf_login.trace.reportError
import top.brimetor.cf_wechat.WechatInstance
import top.brimetor.cf_wechat.model.WxResult
import top.brimetor.cf_wechat.model.WxResultCodes

object WechatAuthHandler {

    /**
     * Bound to the main looper and used only to post and remove the delayed timeout task, so the
     * timeout runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Channel result of the authorization in flight; set in startAuth and set back to null once it
     * has been answered or dropped.
     */
    private var pendingResult: MethodChannel.Result? = null
    private var pendingTrace: LoginTraceSpan? = null
    /**
     * The pending state that onAuthTimeout and processAuthResult test; while it is null, a timeout
     * does nothing and an SDK result counts as stale.
     */
    private var pendingAuthCallback: WechatCallback? = null

    /**
     * Delayed task posted by onActivityResume; kept so that cancelClearTask can remove it from the
     * handler queue.
     */
    private var clearTask: Runnable? = null

    /**
     * 30 seconds of grace after the app resumes before a still-pending auth is given up.
     */
    private const val AUTH_CALLBACK_TIMEOUT_MS = 30000L

    private val logger get() = Logger.instance.forTag("cf_login_wechat")

    /**
     * Removes the posted timeout task if there is one, then forgets it; with none posted, it only
     * sets the field to null.
     */
    private fun cancelClearTask() {
        clearTask?.let {
            mainHandler.removeCallbacks(it)
            logger.debug("Cancelled pending clear task")
        }
        clearTask = null
    }

    /**
     * Rechecks the pending callback when the delay ends, because the auth may have been settled by
     * then.
     */
    private fun onAuthTimeout() {
        if (pendingAuthCallback != null) {
            logger.warn("Wechat auth callback timeout (${AUTH_CALLBACK_TIMEOUT_MS}ms), clearing pending auth")
            clearPendingAuth("wechat auth callback timeout")
        }
    }

    /**
     * Settles a pending auth without an SDK result. The channel is still answered through success
     * with the cancel code and result false, not through error, and the span is closed first.
     */
    private fun clearPendingAuth(reason: String) {
        cancelClearTask()

        val currentCallback = pendingAuthCallback
        val currentResult = pendingResult
        // With neither a callback nor a result pending, nothing is reported; for example, a resume
        // with no auth in flight ends here.
        if (currentCallback == null && currentResult == null) {
            logger.debug("clearPendingAuth: no pending auth to clear")
            return
        }

        if (currentCallback != null) {
            // Unregistering stops the SDK from delivering this auth's result later to
            // processAuthResult.
            WechatInstance.removeCallback(currentCallback)
        }

        pendingAuthCallback = null
        // The reason text picks the error: "wechat auth callback timeout" gives callbackTimeout
        // and native_status callback_timeout, while "start new wechat auth" gives cancelled and an
        // empty extra.
        val isTimeout = reason.contains("timeout", ignoreCase = true)
        val error = ErrorInfo(
            error = if (isTimeout) QuaveTiaCommonErrorCode.callbackTimeout else QuaveTiaCommonErrorCode.cancelled
        )

        pendingTrace?.let {
            reportError(it, error)
            it.close()
        }
        pendingTrace = null
        currentResult?.let {
            // If answering throws, the exception is logged and not rethrown, so pendingResult is
            // still cleared below.
            try {
                it.success(
                    LoginResult(
                        code = QuaveTiaCode.cancel,
                        msg = "授权取消",
                        result = false,
                        auth_result = null,
                        extra = if (isTimeout) mapOf("native_status" to "callback_timeout") else emptyMap(),
                        error = error
                    ).toJson()
                )
            } catch (e: Throwable) {
                logger.error(e, "clearPendingAuth callback failed")
            }
        }
        pendingResult = null

        logger.info("clearPendingAuth: %s", reason)
    }

    fun handleMethodCall(context: Context, activity: Activity?, call: MethodCall, result: MethodChannel.Result) {
        // The mapper is handed to the tracer here, so errors reported on this span and its
        // children can be translated by WechatErrorMapper.
        val trace = QuaveTiaNativeTracer.start(context, "wechat", call, WechatErrorMapper)
        when (call.method) {
            "wechat:init" -> {
                val initTrace = trace.createChild("login.wechat.native.sdk.init")
                // An exception while reading the config is treated the same as a missing key.
                val appId = runCatching { ManifestConfig.sharedInstance.getString("wechat/android/appId", null) }.getOrNull()
                if (appId == null) {
                    logger.error("wechat/android/appId config not found")
                    reportError(initTrace, ErrorInfo(QuaveTiaCommonErrorCode.configurationMissing))
                    reportError(trace, ErrorInfo(QuaveTiaCommonErrorCode.configurationMissing))
                    initTrace.close()
                    trace.close()
                    // A missing appId is answered as success(false), while an init exception
                    // further down is answered through error with the ErrorInfo map.
                    result.success(false)
                    return
                }
                try {
                    WechatInstance.initWechat(context, appId)
                } catch (e: Throwable) {
                    val error = ErrorInfo(
                        error = QuaveTiaCommonErrorCode.sdkInitFailed,
                        reason = e::class.java.simpleName
                    )
                    reportError(initTrace, error)
                    reportError(trace, error)
                    initTrace.close()
                    trace.close()
                    result.error("error", e.message, error.toMap())
                    return
                }
                logger.info("initWechat(context, %s) success", appId)
                initTrace.success()
                trace.success()
                initTrace.close()
                trace.close()
                result.success(true)
            }

            "wechat:isInstalled" -> {
                val installed = isWechatInstalled(context)
                logger.info("wechat:isInstalled return %s", installed)
                trace.setTag("wechat.installed", installed)
                trace.success()
                trace.close()
                result.success(installed)
            }

            "wechat:auth" -> {
                // With no activity, the call fails without touching the pending fields, so an auth
                // already in flight stays pending.
                if (activity == null) {
                    reportError(trace, ErrorInfo(QuaveTiaCommonErrorCode.uiUnavailable))
                    trace.close()
                    result.success(
                        LoginResult(
                            code = QuaveTiaCode.fail,
                            msg = "activity is null",
                            result = false,
                            auth_result = null,
                            error = ErrorInfo(QuaveTiaCommonErrorCode.uiUnavailable)
                        ).toJson()
                    )
                    return
                }
                // startAuth takes over both the root span and the channel result; this branch does
                // not close or answer them.
                startAuth(result, activity, trace)
            }

            else -> {
                // An unknown method closes its span as failed and answers notImplemented.
                trace.fail("method not implemented", "not_implemented")
                trace.close()
                result.notImplemented()
            }
        }
    }

    private fun isWechatInstalled(context: Context): Boolean {
        return WechatInstance.isAppInstalled(context)
    }

    private fun startAuth(result: MethodChannel.Result, activity: Activity, startTrace: LoginTraceSpan) {
        // An auth still pending is first answered as cancelled, so only one auth is pending at a
        // time.
        clearPendingAuth("start new wechat auth")
        pendingResult = result
        pendingTrace = startTrace
        // Set when the SDK already reports an error while the auth request is being launched
        var launchError: ErrorInfo? = null

        // onAuthResult records an error only when isKnownCode accepts the code, and
        // processAuthResult answers the channel either way. If the SDK calls back during
        // WechatInstance.startAuth below, the launch span reports that error.
        val callback = object : WechatCallback {
            override fun onAuthResult(wxResult: WxResult) {
                logger.info("onAuthResult called from WeChat SDK, code=%d", wxResult.code)
                if (WxResultCodes.isKnownCode(wxResult.code)) {
                    launchError = wxResult.toErrorInfo()
                }
                processAuthResult(wxResult)
            }

            override fun onPayResult(result: WxResult) {}
            override fun onShareResult(result: WxResult) {}
        }

        // Set before registration so that a result delivered at once still finds this auth
        // pending.
        pendingAuthCallback = callback

        logger.info("calling WechatInstance.auth(%s), waiting async result", activity)
        val registerTrace = startTrace.createChild("login.wechat.native.callback.register")
        try {
            WechatInstance.addCallback(callback)
            registerTrace.success()
        } catch (e: Throwable) {
            reportError(
                registerTrace,
                ErrorInfo(error = QuaveTiaCommonErrorCode.callbackRegistrationFailed, reason = e::class.java.simpleName)
            )
            reportError(
                startTrace,
                ErrorInfo(error = QuaveTiaCommonErrorCode.callbackRegistrationFailed, reason = e::class.java.simpleName)
            )
            startTrace.close()
            // The callback was never added, so only the fields are reset and the channel is
            // answered through error.
            pendingAuthCallback = null
            pendingResult = null
            pendingTrace = null
            result.error("error", e.message, ErrorInfo(
                error = QuaveTiaCommonErrorCode.callbackRegistrationFailed,
                reason = e::class.java.simpleName
            ).toMap())
            return
        } finally {
            registerTrace.close()
        }

        val launchTrace = startTrace.createChild("login.wechat.native.sdk.launch")
        try {
            WechatInstance.startAuth(activity)
            // Read after startAuth returns; it is non-null only if the callback ran during the
            // launch.
            val error = launchError
            if (error == null) {
                launchTrace.success()
            } else {
                reportError(launchTrace, error)
            }
        } catch (e: Throwable) {
            reportError(
                launchTrace,
                ErrorInfo(error = QuaveTiaCommonErrorCode.sdkLaunchFailed, reason = e::class.java.simpleName)
            )
            reportError(
                startTrace,
                ErrorInfo(error = QuaveTiaCommonErrorCode.sdkLaunchFailed, reason = e::class.java.simpleName)
            )
            startTrace.close()
            // Unlike a registration failure, the callback was added here, so it must be removed
            // before the fields are reset.
            WechatInstance.removeCallback(callback)
            pendingAuthCallback = null
            pendingResult = null
            pendingTrace = null
            result.error("error", e.message, ErrorInfo(
                error = QuaveTiaCommonErrorCode.sdkLaunchFailed,
                reason = e::class.java.simpleName
            ).toMap())
            return
        } finally {
            launchTrace.close()
        }
    }

    /**
     * A code rejected by isKnownCode keeps its raw value and the domain "wechat", so
     * WechatErrorMapper can look it up. For example, an unknown -4 gives sdkCode -4 and domain
     * "wechat". Known codes carry neither.
     */
    private fun WxResult.toErrorInfo(): ErrorInfo {
        // Known codes map to a fixed error: -2 gives cancelled, -10001 sdkNotInitialized, -10002
        // appNotInstalled, -10003 sdkLaunchRejected, and any other code gives sdkError.
        val isKnownCode = WxResultCodes.isKnownCode(code)
        return ErrorInfo(
            error = when (code) {
                -2 -> QuaveTiaCommonErrorCode.cancelled
                -10001 -> QuaveTiaCommonErrorCode.sdkNotInitialized
                -10002 -> QuaveTiaCommonErrorCode.appNotInstalled
                -10003 -> QuaveTiaCommonErrorCode.sdkLaunchRejected
                else -> QuaveTiaCommonErrorCode.sdkError
            },
            sdkCode = if (isKnownCode) null else code,
            domain = if (isKnownCode) null else "wechat"
        )
    }

    /**
     * Runs when the host activity resumes, for example on return from the WeChat app. It drops any
     * earlier timeout task so that at most one is posted.
     */
    fun onActivityResume() {
        logger.debug("onActivityResume called, hasPendingAuth=${pendingAuthCallback != null}")
        cancelClearTask()
        if (pendingAuthCallback === null) {
            // With no callback pending, clearPendingAuth answers any leftover result as cancelled
            // or returns early.
            clearPendingAuth("activity resumed without active authorization")
            return
        }

        // Give the SDK callback a grace period after returning to the app before giving up
        clearTask = Runnable { onAuthTimeout() }
        mainHandler.postDelayed(clearTask!!, AUTH_CALLBACK_TIMEOUT_MS)
        logger.info("onActivityResume: scheduled delayed clear task (timeout: ${AUTH_CALLBACK_TIMEOUT_MS}ms)")
    }

    /**
     * Settles the pending auth with the SDK result. The pending fields are taken and set to null
     * before anything is answered, and each span is closed in the finally block.
     */
    private fun processAuthResult(result: WxResult) {
        logger.info("processAuthResult: code=%d", result.code)
        cancelClearTask()

        val currentCallback = pendingAuthCallback
        // Stale results arrive after a timeout, a cancel or an earlier result has already settled
        // the auth; they are only logged.
        if (currentCallback == null) {
            logger.warn("ignore stale wechat callback result: $result (pendingAuthCallback is null)")
            return
        }

        val currentResult = pendingResult
        pendingAuthCallback = null
        pendingResult = null
        val startTrace = pendingTrace
        pendingTrace = null
        // A short child span records that a callback arrived and carries the raw SDK code as a
        // tag.
        startTrace?.createChild(
            "login.wechat.native.callback.receive",
            mapOf("wechat.result_code" to result.code)
        )?.apply {
            success()
            close()
        }

        if (currentCallback != null) {
            WechatInstance.removeCallback(currentCallback)
        }
        logger.info("received WechatInstance.auth async result: %s", result)
        val processTrace = startTrace?.createChild("login.wechat.native.result.process")

        try {
            if (result.code == 0) {
                // If data is null or authCode is not a String, this throws. The catch below
                // reports that case as credentialsInvalid, not as a mapping failure.
                val authCode = result.data!!["authCode"] as String
                val error = if (authCode.isNotEmpty()) {
                    null
                } else {
                    ErrorInfo(QuaveTiaCommonErrorCode.credentialsInvalid)
                }
                // An empty code is answered as a fail with result false and the
                // credentialsInvalid error.
                val value = LoginResult(
                    code = if (error === null) QuaveTiaCode.ok else QuaveTiaCode.fail,
                    msg = "",
                    result = error === null,
                    auth_result = mapOf("auth_code" to authCode),
                    error = error
                ).toJson()
                if (error === null) {
                    processTrace?.success()
                    startTrace?.success()
                } else {
                    processTrace?.let { reportError(it, error) }
                    startTrace?.let { reportError(it, error) }
                }
                currentResult?.success(value)
            } else {
                // For example, code -4 is not a known code: it gives sdkError with sdkCode -4 and
                // domain "wechat", and the channel gets code fail with native_code -4.
                val error = result.toErrorInfo()
                processTrace?.let { reportError(it, error) }
                startTrace?.let { reportError(it, error) }
                // Non-zero SDK codes are answered through success with a fail code (cancel for the
                // user's -2), and the raw code is kept in extra as native_code.
                currentResult?.success(
                    LoginResult(
                        code = if (result.code == -2) QuaveTiaCode.cancel else QuaveTiaCode.fail,
                        msg = result.msg,
                        result = false,
                        auth_result = null,
                        extra = mapOf("native_status" to "sdk_error", "native_code" to result.code),
                        error = error
                    ).toJson()
                )
            }
        } catch (e: Exception) {
            // For example, code 0 with data null gives credentialsInvalid with no reason. Any
            // other exception gives resultMappingFailed with the exception's class name.
            val credentialsInvalid = result.code == 0 && result.data?.get("authCode") !is String
            val error = ErrorInfo(
                error = if (credentialsInvalid) {
                    QuaveTiaCommonErrorCode.credentialsInvalid
                } else {
                    QuaveTiaCommonErrorCode.resultMappingFailed
                },
                reason = if (credentialsInvalid) null else e::class.java.simpleName
            )
            processTrace?.let { reportError(it, error) }
            startTrace?.let { reportError(it, error) }
            Logger.instance.forTag("cf_login_wechat")
                .error("wechat login error: %s", e.stackTraceToString())
            // This path answers through error with an empty error code, unlike the other outcomes
            // here, which use success.
            currentResult?.error("", "wechat login error: ${e.stackTraceToString()}", error.toMap())
        } finally {
            // Closing here covers every branch, including when answering the channel throws.
            processTrace?.close()
            startTrace?.close()
        }
    }

}
