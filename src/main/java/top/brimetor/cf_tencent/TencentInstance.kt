/*
 * Wraps the QQ SDK as one process-wide object for sign-in and sharing. initTencent must run first:
 * until then login answers NOT_INITIALIZED and share answers unKnow at once. A login or share
 * stores its IUiListener in pendingLogin or pendingShare and then launches QQ. Later,
 * onActivityResult takes that listener by request code and lets the SDK call it, while
 * cancelPending reports a cancel for any listener still waiting. Every outcome, whether immediate
 * or from a listener, goes to all callbacks registered with addCallback.
 */
package top.brimetor.cf_tencent

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import callback.ResultCallback
import com.tencent.connect.UnionInfo
import com.tencent.connect.common.Constants
import com.tencent.connect.share.QQShare
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.brimetor.cf_share.CFShareResultCode
import top.brimetor.cf_tencent.model.CFTencentShareData
import top.brimetor.cf_tencent.model.LoginCodes
import top.brimetor.cf_tencent.model.ShareResult

/**
 * The app's QQ wrapper: sign-in and share through the QQ SDK. QQ answers through the Flutter activity's
 * onActivityResult, which CfTencentPlugin forwards to [onActivityResult]. Login outcomes reach
 * ResultCallback.onResult, share outcomes ResultCallback.onComplete (CFShareResultCode ordinals).
 */
object TencentInstance {
    /**
     * The package that isQQInstalled looks up to decide whether QQ is present.
     */
    private const val QQ_PACKAGE = "com.tencent.mobileqq"
    /**
     * Stays null until initTencent runs; login and share test it first.
     */
    private var tencent: Tencent? = null
    /**
     * A copy-on-write list lets a callback add or remove callbacks while a result is being sent,
     * because the loop walks a snapshot.
     */
    private val callbacks = CopyOnWriteArrayList<ResultCallback>()

    /** Listeners still waiting for QQ's activity result; taken when the answer arrives. */
    private var pendingLogin: IUiListener? = null
    /**
     * Each field holds at most one listener. A second login before the first is answered
     * overwrites the first listener, so only the newest one gets QQ's result.
     */
    private var pendingShare: IUiListener? = null

    /** The SDK makes no instance for a blank app id: QQ then counts as not initialised. */
    fun initTencent(context: Context, appId: String) {
        Tencent.setIsPermissionGranted(true)
        // The provider authority is the package name plus ".fileprovider". The application context
        // is passed so the object holds no activity.
        tencent = Tencent.createInstance(appId, context.applicationContext, "${context.packageName}.fileprovider")
    }

    /**
     * getPackageInfo throws when the package is absent, and runCatching turns that into false.
     */
    fun isQQInstalled(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo(QQ_PACKAGE, 0) }.isSuccess

    fun addCallback(callback: ResultCallback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: ResultCallback) {
        callbacks.remove(callback)
    }

    /** Not initialised, not installed or a rejected launch are answered at once, inside this call. */
    fun login(activity: Activity) {
        val sdk = tencent ?: return loginResult(LoginCodes.NOT_INITIALIZED, "QQ SDK 未初始化")
        if (!isQQInstalled(activity)) return loginResult(LoginCodes.NOT_INSTALLED, "QQ 未安装")
        val listener = LoginListener(sdk, activity.applicationContext)
        pendingLogin = listener
        // A negative return means QQ was not launched. The pending listener is cleared first, so a
        // later cancelPending does not send a second result.
        if (sdk.login(activity, "all", listener) < 0) {
            pendingLogin = null
            loginResult(LoginCodes.LAUNCH_REJECTED, "QQ 登录启动失败")
        }
    }

    /** The host activity resumed without QQ's answer: the waiting login or share is cancelled. */
    fun cancelPending() {
        // Each listener is cleared before its result is sent, so calling this again reports
        // nothing.
        pendingLogin?.let { pendingLogin = null; loginResult(LoginCodes.CANCELLED, "用户取消") }
        pendingShare?.let { pendingShare = null; shareResult(CFShareResultCode.unKnow, "分享取消") }
    }

    /** Takes QQ's answer; the operation counts as answered from here on, before any later lookup. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val listener = when (requestCode) {
            // also returns the old listener and then clears the field, so a repeated result for
            // the same request finds null and returns false.
            Constants.REQUEST_LOGIN -> pendingLogin.also { pendingLogin = null }
            Constants.REQUEST_QQ_SHARE -> pendingShare.also { pendingShare = null }
            else -> null
        } ?: return false
        // The SDK parses the result and calls the listener; its boolean is returned as is.
        return Tencent.onActivityResultData(requestCode, resultCode, data, listener)
    }

    /** QChat and QZone (QQ's share page opened on QZone) for images (type 1) and web pages (type 2). */
    fun share(activity: Activity, data: CFTencentShareData, platform: SharePlatform) {
        val sdk = tencent ?: return shareResult(CFShareResultCode.unKnow, "QQ SDK 未初始化")
        if (!isQQInstalled(activity)) return shareResult(CFShareResultCode.notInstall, "QQ 未安装")
        if (data.type != 1 && data.type != 2) return shareResult(CFShareResultCode.notSupport, "不支持的消息类型")
        // Runs on the main thread. Only the file lookups move to Dispatchers.IO, so shareToQQ is
        // called back on the main thread.
        MainScope().launch {
            val params = Bundle()
            if (data.type == 1) {
                // A null image path ends the share with paramsErr, and QQ is never launched.
                val image = withContext(Dispatchers.IO) { data.getImagePath(activity) }
                    ?: return@launch shareResult(CFShareResultCode.paramsErr, "没有可用的图片")
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE)
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, image)
            } else {
                val url = data.url ?: return@launch shareResult(CFShareResultCode.paramsErr, "缺少链接")
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT)
                // A null title or description is sent as an empty string.
                params.putString(QQShare.SHARE_TO_QQ_TITLE, data.title ?: "")
                params.putString(QQShare.SHARE_TO_QQ_SUMMARY, data.description ?: "")
                params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url)
                // The thumbnail is optional: if it is missing, the local image key is simply not
                // set.
                withContext(Dispatchers.IO) { data.getThumbPath(activity) }
                    ?.let { params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, it) }
            }
            if (platform == SharePlatform.QZone) {
                params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_AUTO_OPEN)
            }
            val listener = ShareListener()
            // Set before shareToQQ so that onActivityResult can route QQ's answer to this
            // listener.
            pendingShare = listener
            sdk.shareToQQ(activity, params, listener)
        }
    }

    private fun loginResult(code: Int, message: String, extras: Map<String, Any?>? = null) {
        // extras is non-null only on success, where it carries the credentials.
        val result = ShareResult.createWithCode(code, message).also { it.extras = extras }
        callbacks.forEach { it.onResult(result) }
    }

    private fun shareResult(code: CFShareResultCode, message: String) {
        // The code sent out is the enum's ordinal, so reordering CFShareResultCode changes the
        // numbers callers receive.
        val result = ShareResult.createWithCode(code.ordinal, message)
        callbacks.forEach { it.onComplete(result) }
    }

    private class LoginListener(val sdk: Tencent, val context: Context) : IUiListener {
        override fun onComplete(response: Any?) {
            val json = response as? JSONObject
            // If the response is not a JSONObject, json is null and orEmpty gives an empty string,
            // so the credential check below fails.
            val token = json?.optString("access_token").orEmpty()
            val openId = json?.optString("openid").orEmpty()
            if (token.isEmpty() || openId.isEmpty()) return loginResult(LoginCodes.CREDENTIALS_INVALID, "QQ 登录凭证无效")
            sdk.setAccessToken(token, json?.optString("expires_in"))
            sdk.setOpenId(openId)
            // Success is reported only after this second request for the union id returns. A
            // missing unionid becomes an empty string.
            UnionInfo(context, sdk.qqToken).getUnionId(object : IUiListener {
                override fun onComplete(response: Any?) {
                    val unionId = (response as? JSONObject)?.optString("unionid").orEmpty()
                    loginResult(0, "登录成功", mapOf("accessToken" to token, "openId" to openId, "unionId" to unionId))
                }

                // An error in the union-id step is reported as a login failure, even though the
                // token and openid are already set on the SDK.
                override fun onError(error: UiError) = loginResult(error.errorCode, error.errorMessage ?: "")
                override fun onCancel() = loginResult(LoginCodes.CANCELLED, "用户取消")
                override fun onWarning(code: Int) {}
            })
        }

        override fun onError(error: UiError) = loginResult(error.errorCode, error.errorMessage ?: "")
        override fun onCancel() = loginResult(LoginCodes.CANCELLED, "用户取消")
        override fun onWarning(code: Int) {}
    }

    private class ShareListener : IUiListener {
        /**
         * Any completion counts as success; the response is not inspected.
         */
        override fun onComplete(response: Any?) = shareResult(CFShareResultCode.ok, "分享成功")
        override fun onError(error: UiError) = shareResult(CFShareResultCode.unKnow, error.errorMessage ?: "分享失败")
        override fun onCancel() = shareResult(CFShareResultCode.unKnow, "分享取消")
        override fun onWarning(code: Int) {}
    }
}
