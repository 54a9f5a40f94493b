/*
 * Routes Flutter method-channel calls for sharing to the TencentInstance helper and answers each
 * through the given MethodChannel.Result. The install check and init reply at once. The two share
 * calls build a CFShareData from the call arguments on the IO dispatcher, then pass it to
 * shareToPlatform on the main thread. That method converts the data, registers a ResultCallback
 * that removes itself after it fires, and starts the share, so the Flutter reply arrives only when
 * TencentInstance reports completion.
 */
package top.brimetor.cf_share

import android.app.Activity
import android.content.Context
import callback.ResultCallback
import app.config.ManifestConfig
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import top.brimetor.cf_share.models.CFShareData
import top.brimetor.cf_tencent.SharePlatform
import top.brimetor.cf_tencent.TencentInstance
import top.brimetor.cf_tencent.model.ShareResult

object CFShareTencentProvider {
    fun handleMethodCall(
        context: Context,
        activity: Activity?,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "tencent:isInstalled" -> {
                result.success(TencentInstance.isQQInstalled(context))
                return
            }
            "tencent:init" -> {
                // A missing app id becomes an empty string, and init still answers true whatever
                // the value.
                val appId = ManifestConfig.sharedInstance.getString("tencent/appId", "")
                TencentInstance.initTencent(context, appId ?: "")
                result.success(true)
                return
            }
            "tencent:circle_share" -> {
                // The branch returns right after launching, so the reply for a share call always
                // comes from inside the coroutine.
                GlobalScope.launch(Dispatchers.Main) {
                    val data = withContext(Dispatchers.IO) {
                        // Parsing runs off the main thread; the cast assumes the arguments are a
                        // map, and a null result is answered with paramsErr.
                        CFShareData.createFromV2(
                            context,
                            call.arguments as Map<String, Any>
                        )
                    }
                    if (data == null) {
                        result.success(CFShareResult(CFShareResultCode.paramsErr, "参数为空").toJson())
                        return@launch
                    }
                    // The platform is passed as its enum ordinal and mapped back to a
                    // SharePlatform inside shareToPlatform.
                    shareToPlatform(activity, data, SharePlatform.QZone.ordinal, result)
                }
                return
            }
            "tencent:chat_share" -> {
                GlobalScope.launch(Dispatchers.Main) {
                    val data = withContext(Dispatchers.IO) {
                        CFShareData.createFromV2(
                            context,
                            call.arguments as Map<String, Any>
                        )
                    }
                    if (data == null) {
                        result.success(CFShareResult(CFShareResultCode.paramsErr, "参数为空").toJson())
                        return@launch
                    }
                    shareToPlatform(activity, data, SharePlatform.QChat.ordinal, result)
                }
                return
            }
            else -> {
                result.notImplemented()
                return
            }
        }
    }

    private fun shareToPlatform(
        activity: Activity?,
        shareData: CFShareData,
        platform: Int?,
        result: MethodChannel.Result
    ) {
        val data = shareData.toTencentShareData()
        // first throws NoSuchElementException if no SharePlatform has this ordinal, which includes
        // a null platform.
        val type = SharePlatform.values().first { it.ordinal == platform }

        // Without a converted payload and a non-null activity no share starts, and paramsErr is
        // answered immediately.
        if (data != null && activity != null) {
            // The variable is declared before the object is assigned so that onComplete can reach
            // its own instance through it for removal.
            var callback: ResultCallback? = null
            callback = object : ResultCallback {
                override fun onError(result: ShareResult) {
                }

                override fun onComplete(res: ShareResult) {
                    // Maps the numeric result code to CFShareResultCode by ordinal, so code 0
                    // gives the first constant; a code outside the enum falls back to unKnow.
                    val code = runCatching {
                        CFShareResultCode.values()
                            .first { it.ordinal == res.code }
                    }.getOrDefault(CFShareResultCode.unKnow)
                    result.success(
                        CFShareResult(
                            code,
                            res.message
                        ).toJson()
                    )
                    // The callback unregisters itself once the share has completed
                    callback?.let {
                        TencentInstance.removeCallback(it)
                    }
                    callback = null
                }
            }
            // The callback is registered before share is called, so it is already in place when
            // TencentInstance reports a result.
            TencentInstance.addCallback(callback!!)
            TencentInstance.share(activity, data, type)
        } else {
            result.success(CFShareResult(CFShareResultCode.paramsErr, "参数异常").toJson())
        }
    }
}
