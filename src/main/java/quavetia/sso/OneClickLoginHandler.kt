/*
 * sso:init builds the SDK helper with the shared listener. sso:auth validates the page config,
 * parks the channel result in pending and requests a token. The listener answers that parked
 * result once, as LoginResult JSON: with the token on code 600000, or with the SDK's code on
 * failure.
 */
package quavetia.sso

import android.content.Context
import app.config.ManifestConfig
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.TokenResultListener
import db.ErrorInfo
import db.LoginResult
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import org.json.JSONObject
import top.brimetor.cf_login.QuaveTiaCode
import top.brimetor.cf_login.QuaveTiaCommonErrorCode
import unnamed.CfSsoUIConfig

/** Carrier one-tap sign-in on channel cf_login_sso: `sso:init`, then `sso:auth` with the auth-page look. */
object OneClickLoginHandler {
    /**
     * Null until sso:init; before that, sso:auth answers sdkNotInitialized instead of starting the
     * SDK.
     */
    private var helper: PhoneNumberAuthHelper? = null
    // The auth call waiting for the SDK's token callback.
    private var pending: Result? = null

    private val listener = object : TokenResultListener {
        override fun onTokenSuccess(ret: String) {
            val json = JSONObject(ret)
            // Other success codes (600001: auth page shown) only precede the token.
            if (json.optString("code") != "600000") return
            answer(LoginResult(QuaveTiaCode.ok, json.optString("msg"), true, mapOf("token" to json.optString("token"))))
        }

        override fun onTokenFailed(ret: String) {
            val json = JSONObject(ret)
            answer(fail(json.optString("msg"), ErrorInfo(QuaveTiaCommonErrorCode.sdkError, json.optString("code"))))
        }
    }

    /**
     * Clearing pending after the first answer means later callbacks for the same call are dropped.
     */
    private fun answer(loginResult: LoginResult) {
        pending?.success(loginResult.toJson())
        pending = null
    }

    /**
     * A null msg falls back to error.error.message.
     */
    private fun fail(msg: String?, error: ErrorInfo) = LoginResult(QuaveTiaCode.fail, msg ?: error.error.message, false, null, error = error)

    fun handleMethodCall(context: Context, channel: MethodChannel, call: MethodCall, result: Result) {
        when (call.method) {
            "sso:init" -> {
                // The secret goes to the SDK as it is in the manifest.
                helper = PhoneNumberAuthHelper.getInstance(context, listener).apply {
                    setAuthSDKInfo(ManifestConfig.sharedInstance.getString("sso/android/auth"))
                }
                result.success(true)
            }
            "sso:auth" -> {
                val sdk = helper ?: return result.success(fail(null, ErrorInfo(QuaveTiaCommonErrorCode.sdkNotInitialized)).toJson())
                try {
                    // The parsed config is discarded. Parsing only rejects bad arguments before
                    // the SDK starts, and null arguments count as an empty map.
                    @Suppress("UNCHECKED_CAST")
                    CfSsoUIConfig.parse((call.arguments ?: emptyMap<String, Any>()) as Map<String, Any>)
                } catch (e: Exception) {
                    // The failure records the exception's simple class name as the reason.
                    return result.success(fail(e.message, ErrorInfo(QuaveTiaCommonErrorCode.preparationFailed, reason = e.javaClass.simpleName)).toJson())
                }
                pending = result
                // 5000 is the timeout handed to the SDK; the answer comes later through the
                // listener.
                sdk.getLoginToken(context, 5000)
            }
            else -> result.notImplemented()
        }
    }
}
