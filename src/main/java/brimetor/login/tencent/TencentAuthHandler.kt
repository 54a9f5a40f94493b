/*
 * Handles Flutter method calls for QQ login: an install check, SDK initialization from manifest
 * config, and authorization. Each call runs under a trace span that is marked as success or error
 * and closed as the result goes back. Authorization first registers a ResultCallback with
 * TencentInstance and then launches the SDK login. Later, the callback turns the SDK's ShareResult
 * into LoginResult JSON or a channel error, unregisters itself and closes the parent span. The
 * callback and the launch code share two pieces of state: the callback reference, which is cleared
 * after removal, and errorInfo, which the callback sets for launch-rejection codes.
 */
package brimetor.login.tencent

import android.app.Activity
import android.content.Context
import app.config.ManifestConfig
import callback.ResultCallback
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import loginresult.ErrorInfo
import loginresult.LoginResult
import top.brimetor.cf_login.QuaveTiaCode
import top.brimetor.cf_login.QuaveTiaCommonErrorCode
import top.brimetor.cf_login.trace.QuaveTiaNativeTracer
import top.brimetor.cf_login.trace.LoginTraceSpan
import top.brimetor.cf_login.trace.reportError
import top.brimetor.cf_tencent.TencentInstance
import top.brimetor.cf_tencent.model.LoginCodes
import top.brimetor.cf_tencent.model.ShareResult

object TencentAuthHandler {
    /**
     * Each path shown answers result once: either from the callback, or with result.error when
     * registration or launch throws. On a normal launch the method returns without answering, and
     * the tracer stays open until the callback closes it.
     */
    private fun authorize(
        result: MethodChannel.Result,
        activity: Activity,
        tracer: LoginTraceSpan
    ) {
        // The callback is declared as a nullable var before the object exists, so onResult can
        // refer to itself, unregister and clear the reference.
        var callback: ResultCallback? = null
        // Set by the callback when the SDK rejects the launch itself.
        var errorInfo: ErrorInfo? = null
        callback = object : ResultCallback {
            override fun onResult(tencentResult: ShareResult) {
                // These codes describe a failed launch, so they are also saved for the launch
                // span. The callback still goes on to answer the call below.
                if (tencentResult.code == LoginCodes.LAUNCH_REJECTED ||
                    tencentResult.code == LoginCodes.NOT_INSTALLED ||
                    tencentResult.code == LoginCodes.NOT_INITIALIZED
                ) {
                    errorInfo = mapErrorCode(tencentResult)
                }
                // This child span marks receipt and carries the raw SDK code. It is closed at
                // once, as a point event.
                tracer
                    .createChild(
                        "login.qq.native.callback.receive",
                        mapOf(
                            "qq.result_code" to tencentResult.code
                        )
                    )
                    .apply {
                        success()
                        close()
                    }
                // Clearing the reference after removal makes the removal in the launch catch block
                // do nothing if that block runs later.
                callback?.let { TencentInstance.removeCallback(it) }
                callback = null
                val processTracer = tracer.createChild("login.qq.native.result.process")
                try {
                    if (tencentResult.code == 0) {
                        // The !! and the as String casts throw if extras is null or any of the
                        // three keys is missing or not a String; the catch below classifies that
                        // throw.
                        val extras = tencentResult.extras!!
                        val data = mapOf(
                            "access_token" to extras["accessToken"] as String,
                            "openid" to extras["openId"] as String,
                            "unionid" to extras["unionId"] as String,
                        )
                        // Empty credentials still return QuaveTiaCode.ok. The credentialsInvalid
                        // error is attached and both traces are marked failed.
                        val validationError = if (data.values.any { it.isEmpty() }) {
                            ErrorInfo(QuaveTiaCommonErrorCode.credentialsInvalid)
                        } else {
                            null
                        }
                        val loginResultJson = LoginResult(
                            QuaveTiaCode.ok,
                            "",
                            true,
                            data,
                            error = validationError,
                        ).toJson()
                        if (validationError == null) {
                            processTracer.success()
                            tracer.success()
                        } else {
                            reportError(processTracer, validationError)
                            reportError(tracer, validationError)
                        }
                        result.success(loginResultJson)
                    } else {
                        // A cancellation becomes QuaveTiaCode.cancel and every other code becomes
                        // fail. The raw code goes along under native_code. An unknown code such as
                        // -7 yields sdkError with sdkCode -7 and domain com.tencent.tauth.
                        val error = mapErrorCode(tencentResult)
                        reportError(processTracer, error)
                        reportError(tracer, error)
                        result.success(
                            LoginResult(
                                if (tencentResult.code == LoginCodes.CANCELLED) QuaveTiaCode.cancel else QuaveTiaCode.fail,
                                tencentResult.message,
                                false,
                                null,
                                mapOf(
                                    "native_status" to "sdk_error",
                                    "native_code" to tencentResult.code
                                ),
                                error,
                            ).toJson()
                        )
                    }
                } catch (e: Throwable) {
                    // This works out which step threw. If all three credentials are Strings, the
                    // failure came later, so the code is resultMappingFailed. If extras is null,
                    // every get yields null, which is not a String, so the code is
                    // credentialsInvalid.
                    val credentialsPresent = listOf("accessToken", "openId", "unionId")
                        .all { tencentResult.extras?.get(it) is String }
                    val failureCode = if (credentialsPresent) {
                        QuaveTiaCommonErrorCode.resultMappingFailed
                    } else {
                        QuaveTiaCommonErrorCode.credentialsInvalid
                    }
                    val error = ErrorInfo(failureCode, reason = e.javaClass.simpleName)
                    reportError(processTracer, error)
                    reportError(tracer, error)
                    result.error("error", e.message, error.toMap())
                } finally {
                    // Both spans are closed on every path out of the callback, including after
                    // result.error.
                    processTracer.close()
                    tracer.close()
                }
            }

            // Events are ignored, so only onResult ends the authorization flow.
            override fun onEvent(tencentResult: ShareResult) {

            }
        }

        // The callback is registered before the launch so that a result delivered during login()
        // has a listener.
        val callbackTracer = tracer.createChild("login.qq.native.callback.register")
        try {
            callback?.let { TencentInstance.addCallback(it) }
            callbackTracer.success()
        } catch (e: Throwable) {
            val error = ErrorInfo(
                QuaveTiaCommonErrorCode.callbackRegistrationFailed,
                reason = e.javaClass.simpleName,
            )
            reportError(callbackTracer, error)
            reportError(tracer, error)
            // The callback was never added, so this path must close the parent span itself and
            // answer. The return skips the launch.
            tracer.close()
            result.error("error", e.message, error.toMap())
            return
        } finally {
            callbackTracer.close()
        }

        val launchTracer = tracer.createChild("login.qq.native.sdk.launch")
        try {
            TencentInstance.login(activity)
            // errorInfo is non-null here only if the callback already ran inside login() with a
            // rejection code. In that case the launch span records that error instead of success.
            errorInfo
                ?.also { reportError(launchTracer, it) }
                ?: launchTracer.success()
        } catch (e: Throwable) {
            val error = ErrorInfo(
                QuaveTiaCommonErrorCode.sdkLaunchFailed,
                reason = e.javaClass.simpleName,
            )
            reportError(launchTracer, error)
            reportError(tracer, error)
            // The callback is removed, so a later result cannot answer this call again.
            callback?.let { TencentInstance.removeCallback(it) }
            callback = null
            tracer.close()
            result.error("error", e.message, error.toMap())
        } finally {
            launchTracer.close()
        }
    }

    /**
     * The call is dispatched by exact method name. Every branch closes the tracer itself, except
     * tencent:auth with an activity, which hands both the tracer and result to authorize.
     */
    fun handleCall(
        context: Context,
        activity: Activity?,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Errors later passed to reportError on this tracer or its children are classified by
        // TencentErrorMapper.
        val tracer = QuaveTiaNativeTracer.start(
            context = context,
            provider = "qq",
            call = call,
            classifier = TencentErrorMapper,
        )

        if (call.method == "tencent:isInstalled") {
            val isInstalled = TencentInstance.isQQInstalled(context)
            tracer.setTag("qq.installed", isInstalled)
            tracer.success()
            tracer.close()
            result.success(isInstalled)
        } else if (call.method == "tencent:init") {
            // appId is kept outside the try so the catch can tell the steps apart. If it is still
            // null, the config lookup threw, which gives sdkInitFailed. If it is blank,
            // initTencent threw with an empty id, which gives configurationMissing.
            var appId: String? = null
            val initTracer = tracer.createChild("login.qq.native.sdk.init")
            try {
                appId = ManifestConfig.sharedInstance.getString("tencent/appId", "") ?: ""
                // initTencent runs even with a blank id. Blank is only recorded as
                // configurationMissing on the spans, and the call still answers true.
                TencentInstance.initTencent(context, appId)
                if (appId.isBlank()) {
                    val error = ErrorInfo(QuaveTiaCommonErrorCode.configurationMissing)
                    reportError(initTracer, error)
                    reportError(tracer, error)
                } else {
                    initTracer.success()
                    tracer.success()
                }
                result.success(true)
            } catch (e: Throwable) {
                val errorCode = if (appId != null && appId.isBlank()) {
                    QuaveTiaCommonErrorCode.configurationMissing
                } else {
                    QuaveTiaCommonErrorCode.sdkInitFailed
                }
                val error = ErrorInfo(errorCode, reason = e.javaClass.simpleName)
                reportError(initTracer, error)
                reportError(tracer, error)
                result.error("error", e.message, error.toMap())
            } finally {
                initTracer.close()
                tracer.close()
            }
        } else if (call.method == "tencent:auth") {
            // A missing activity is reported as a failed LoginResult through result.success, not
            // as a channel error.
            if (activity == null) {
                val error = ErrorInfo(QuaveTiaCommonErrorCode.uiUnavailable)
                reportError(tracer, error)
                tracer.close()
                result.success(
                    LoginResult(QuaveTiaCode.fail, "activity is null", false, null, error = error).toJson()
                )
                return
            }
            TencentAuthHandler.authorize(
                result,
                activity,
                tracer
            )
        } else {
            // Unknown method names mark the span failed with reason not_implemented before
            // answering notImplemented.
            tracer.fail("method not implemented", "not_implemented")
            tracer.close()
            result.notImplemented()
        }
    }

    /**
     * Codes that LoginCodes knows carry no subCode or domain. Unknown ones keep the raw code and
     * the "com.tencent.tauth" domain. Example: an unknown -7 maps to sdkError, subCode -7, which
     * TencentErrorMapper resolves to C32_1_QQ_ANDROID_NEG7.
     */
    private fun mapErrorCode(tencentResult: ShareResult): ErrorInfo {
        val known = LoginCodes.isKnown(tencentResult.code)
        val code = when (tencentResult.code) {
            LoginCodes.CREDENTIALS_INVALID -> QuaveTiaCommonErrorCode.credentialsInvalid
            LoginCodes.CANCELLED -> QuaveTiaCommonErrorCode.cancelled
            LoginCodes.LAUNCH_REJECTED -> QuaveTiaCommonErrorCode.sdkLaunchRejected
            LoginCodes.NOT_INSTALLED -> QuaveTiaCommonErrorCode.appNotInstalled
            LoginCodes.NOT_INITIALIZED -> QuaveTiaCommonErrorCode.sdkNotInitialized
            else -> QuaveTiaCommonErrorCode.sdkError
        }
        return ErrorInfo(
            error = code,
            sdkCode = tencentResult.code.takeUnless { known },
            domain = "com.tencent.tauth".takeUnless { known },
        )
    }
}
