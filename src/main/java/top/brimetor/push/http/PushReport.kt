/*
 * Reports this device's push token to the backend and, in debug builds only, asks the backend to
 * send a test push. reportPushToken validates its inputs, merges the common device fields with the
 * token data and the stored push flag, and hands the map to submitReport. submitReport posts the
 * map off the main thread and only logs the outcome. The push store is opened on first access to
 * store.
 */
package top.brimetor.push.http

import android.os.Build
import com.tencent.mmkv.MMKV
import app.config.ManifestConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.Logger
import app.network.ApiManager
import org.json.JSONObject
import storage.CfBaseMmkvPlugin as MmkvPlugin
import top.brimetor.cf_base_deviceinfo.DeviceInfo
import java.util.Locale

object PushReport {

    private val debugEnabled: Boolean = ManifestConfig.instance.getBoolean("debug")
    /**
     * Lower-cased with Locale.ROOT so the value does not depend on the device language; it can
     * still be null, which buildCommonParams turns into an empty string while sendMockPush sends
     * it unchanged.
     */
    private val bizName: String? = ManifestConfig.instance.getString("biz", "")?.lowercase(Locale.ROOT)
    val store by lazy {
        openPushStore()
    }

    fun openPushStore(): MMKV {
        return MmkvPlugin.instance.mmkv("push_store", true)
    }

    fun buildCommonParams(): Map<String, Any?> {
        // Fallbacks mean all four keys are always present, even when the device id or brand is
        // missing.
        val deviceId = DeviceInfo.getStoredDeviceId() ?: ""
        val brand = Build.BRAND ?: "Unknown"
        val biz = bizName ?: ""
        return mapOf(
            "biz" to biz,
            "os" to "android",
            "brand" to brand,
            "device_id" to deviceId
        )
    }

    /**
     * 仅调试模式：请求服务端给当前用户创建一条测试推送
     */
    fun sendMockPush() {
        if (!debugEnabled) return
        val userID = store.getString("user_id", "") ?: ""
        // The alias joins the biz name and the stored user id with an underscore, e.g. "shop" and
        // "42" give "shop_42"; an empty user id gives "shop_".
        val params = mapOf(
            "biz" to bizName,
            "aliases" to setOf("${bizName}_${userID}"),
            "push_type" to "normal",
            "push_token_type" to "normal",
            "alert" to "1111111",
            "title" to "2222222"
        )
        MainScope().launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching turns network or parsing exceptions into a failed Result, so a
                // failure is logged instead of escaping the coroutine.
                runCatching {
                    ApiManager.getService(PushReportService::class.java).createMockPush(params)
                }
            }
            // A thrown exception and a response whose successful() is false both end in the
            // failure log.
            result.getOrNull()?.takeIf { it.successful() }?.let {
                Logger.instance.tag("CFPushLog").info("mock push 成功")
            } ?: run {
                Logger.instance.tag("CFPushLog").info("mock push 失败")
            }
        }
    }

    /**
     * 上报请求
     */
    fun submitReport(params: Map<String, Any?>) {
        MainScope().launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    ApiManager.getService(PushReportService::class.java).reportDevice(params)
                }
            }
            result.getOrNull()?.takeIf { it.successful() }?.let {
                Logger.instance.tag("CFPushLog").info("请求上报接口成功")
            } ?: run {
                Logger.instance.tag("CFPushLog").info("请求上报接口发生异常")
            }
        }
    }

    fun reportPushToken(token: String, userID: String) {
        // An empty token or user id stops the report before any store read or network call.
        if (token.isEmpty() || userID.isEmpty()) {
            Logger.instance.tag("CFPushLog").info("push token 或者 用户ID 无效~~~")
            return
        }
        val pushState = store.getBoolean("pushState", false)
        // With map plus, keys on the right win on duplicates, so these token fields would override
        // common ones; none overlap now.
        val params = buildCommonParams() + mapOf(
            "user_id" to userID,
            "push_token_type" to "normal",
            "push_token_channel" to "im",
            "push_token" to token,
            "push_enable" to pushState
        )
        Logger.instance.tag("CFPushLog").info("上报推送数据:${JSONObject(params)}")
        submitReport(params)
    }
}
