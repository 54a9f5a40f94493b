/*
 * Gathers app, window, channel, device-ID and system values into one shared in-memory
 * ConcurrentHashMap and also writes each of them to the MMKV store "device_info". getDeviceInfo
 * fills the map through saveDeviceInfo the first time it finds the map empty, then adds an "oaid"
 * entry. saveDeviceInfo runs in a fixed order: app info, window size, Android ID, channel plus
 * suffix, device ID, then system info. A device ID is chosen in this order: a valid stored ID,
 * then the stored OAID, then the Android ID, then a random UUID. Whichever is chosen is persisted,
 * so later calls return it.
 */
package top.brimetor.cf_base_deviceinfo

import android.content.Context
import android.graphics.Rect
import android.os.Build
import com.tencent.mmkv.MMKV
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import logging.Logger
import com.meituan.android.walle.WalleChannelReader
import storage.CfBaseMmkvPlugin
import app.koin2.KoinManager

/**
 * 设备信息收集工具
 * 提供应用信息、设备信息、渠道信息等收集功能
 */
internal object DeviceInfo {
    val instance get() = this

    /** MMKV 存储，延迟初始化 */
    @JvmField
    val storeLazy = lazy {
        CfBaseMmkvPlugin.instance.getMmkv("device_info")
    }

    /** 内存缓存，延迟初始化 */
    @JvmField
    val memoryCacheLazy = lazy {
        ConcurrentHashMap<String, Any>()
    }

    /** 渠道信息 */
    @JvmField
    val channel: String = readChannel(
        KoinManager.get().get<Context>()
    )

    fun readChannel(
        context: Context,
        default: String = "unknown",
    ): String {
        // A null channel and a thrown exception both yield default. The null case logs a fixed
        // message, and the exception case logs its stack trace.
        return runCatching {
            WalleChannelReader.getChannel(context) ?: run {
                Logger.tag("DeviceSync").e("WalleChannelReader.getChannel() return null")
                default
            }
        }.onFailure {
            Logger.tag("DeviceSync").e(it.stackTraceToString())
        }.getOrDefault(default)
    }

    /**
     * 获取存储实例
     */
    fun getStore(): MMKV {
        return storeLazy.value
    }

    /**
     * 获取内存缓存
     */
    fun getMemoryCache(): ConcurrentHashMap<String, Any> {
        return memoryCacheLazy.value
    }

    /**
     * 获取语言区域信息
     */
    fun getLocale(): String {
        val locale = Locale.getDefault()
        val language = locale.language.ifEmpty { "unknown" }
        val country = locale.country
        // Examples: zh-TW and zh-HK give "zh_Hant", while zh-CN, or zh with an empty country,
        // gives "zh_Hans_CN". en-US gives "en", and an empty language gives "unknown".
        return if (language.startsWith("zh")) {
            if (country.uppercase() == "TW" || country.uppercase() == "HK") {
                "zh_Hant"
            } else {
                "zh_Hans_CN"
            }
        } else {
            language
        }
    }

    /**
     * 获取国家代码
     */
    fun getCountryCode(): String {
        // This is an empty string when the default locale has no country.
        return Locale.getDefault().country.uppercase()
    }

    /**
     * 获取存储的设备 ID
     */
    fun getStoredDeviceId(): String? {
        return getStore().getString("deviceid", "")
    }

    fun isValidDeviceId(deviceId: String?): Boolean {
        // 去掉 "-" 和 "0" 后为空的 ID 视为无效
        if (deviceId.isNullOrBlank()) return false
        // Examples: "0000-0000" normalizes to "" and is rejected, while "00a0" normalizes to "a"
        // and is accepted.
        val normalized = deviceId.replace("-", "").replace("0", "")
        if (normalized.isBlank()) return false
        return true
    }

    /**
     * 获取或生成设备 ID
     */
    fun getDeviceId(context: Context): String {
        // A missing key becomes "", which isValidDeviceId rejects, so the lookup falls through to
        // the next source.
        val existed = getStore().getString("deviceid", null) ?: ""
        if (isValidDeviceId(existed)) return existed

        val oaid = getOaid()
        if (isValidDeviceId(oaid)) {
            getMemoryCache()["deviceid"] = oaid
            getStore().encode("deviceid", oaid)
            return oaid
        }

        val androidId = context.getAndroidId("")
        if (isValidDeviceId(androidId)) {
            getMemoryCache()["deviceid"] = androidId
            getStore().encode("deviceid", androidId)
            return androidId
        }

        // Removing the dashes leaves 32 lowercase hex characters. Storing them keeps the ID stable
        // across launches.
        val random = UUID.randomUUID().toString().replace("-", "").lowercase()
        getMemoryCache()["deviceid"] = random
        getStore().encode("deviceid", random)
        return random
    }

    /**
     * 迁移或补写设备 ID
     *
     * 规则：
     * - oldDeviceId 合法则写入 MMKV
     */
    fun migrateDeviceId(oldDeviceId: String) {
        // The ID is trimmed first. A blank or all-zero/dash ID is ignored and leaves the stored ID
        // untouched.
        val normalizedOld = oldDeviceId.trim().takeIf(::isValidDeviceId)
        normalizedOld?.let {
            saveValue(getStore(), "deviceid", it)
        }
    }

    /**
     * 保存值，如果为空则沿用已存储的值
     */
    fun saveValue(
        store: MMKV,
        key: String,
        value: String,
    ) {
        // For a blank value, the currently stored value (or "") is re-encoded and mirrored into
        // the cache, and the return leaves saveValue. For example, saving "  " for "aid" when
        // "abc" is stored keeps "abc".
        val valueToUse = value.ifBlank {
            val fallback = store.decodeString(key) ?: ""
            getMemoryCache()[key] = fallback
            store.encode(key, fallback)
            return
        }
        getMemoryCache()[key] = valueToUse
        store.encode(key, valueToUse)
    }

    /**
     * 获取 OAID
     */
    fun getOaid(): String {
        return getStore().getString("oaid", null) ?: ""
    }

    /**
     * 获取 Android ID
     */
    fun getAid(): String? {
        return getStore().getString("aid", "")
    }

    /**
     * 获取来源信息
     */
    fun getFrom(): String? {
        return getStore().getString("from", "")
    }

    /**
     * 获取所有设备信息
     */
    fun getDeviceInfo(): Map<String, Any> {
        val memoryCache = getMemoryCache()
        // The map is filled only when it has no entries at all. Any entry written earlier, such as
        // by getDeviceId or ensureOaid, skips this step.
        if (memoryCache.isEmpty()) {
            saveDeviceInfo(
                KoinManager.get().get<Context>()
            )
        }
        ensureOaid()
        // This returns the live shared map, so callers see later writes made by the save methods.
        return memoryCache
    }

    /**
     * 确保 OAID 已设置
     */
    fun ensureOaid() {
        if (getMemoryCache().contains("oaid")) return
        // The stored OAID, or "" if none is stored, is placed in the cache.
        val oaid = getOaid()
        getMemoryCache()["oaid"] = oaid
    }

    /**
     * 保存设备信息
     */
    fun saveDeviceInfo(context: Context, defaultChannel: String = "unknown") {
        val appContext = context.applicationContext
        
        // 应用信息
        saveAppInfo(context)
        
        // 窗口信息
        val windowBounds: Rect = appContext.getWindowBounds()
        // The window width and height are taken from the Rect bounds and stored as Ints.
        val sw = windowBounds.width()
        getMemoryCache()["sw"] = sw
        getStore().encode("sw", sw)
        val sh = windowBounds.height()
        getMemoryCache()["sh"] = sh
        getStore().encode("sh", sh)
        
        // Android ID
        saveValue(getStore(), "aid", appContext.getAndroidId(""))

        // 渠道 + 后缀
        val rawChannel = readChannel(context = appContext, default = defaultChannel)
        val fromSuffix = appContext.getChannelSuffix(rawChannel)
        // "from" is the Walle channel, or defaultChannel when none is read, followed by whatever
        // suffix getChannelSuffix returns for that channel.
        val from = "$rawChannel$fromSuffix"
        getMemoryCache()["from"] = from
        getStore().encode("from", from)
        
        // 设备 ID
        val deviceid = getDeviceId(context)
        getMemoryCache()["deviceid"] = deviceid
        getStore().encode("deviceid", deviceid)

        // 系统信息
        saveSystemInfo()
    }

    /**
     * 保存应用信息
     */
    fun saveAppInfo(context: Context) {
        val appContext = context.applicationContext
        val packageInfo = appContext.getOwnPackageInfo()
        
        val appv = packageInfo.versionName ?: "unknown"
        getMemoryCache()["appv"] = appv
        getStore().encode("appv", appv)
        
        // 支持 Android 9 (API 28) 的版本号
        val appc: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
        getMemoryCache()["appc"] = appc
        getStore().encode("appc", appc)
        val packageName = packageInfo.packageName
        getMemoryCache()["packageName"] = packageName
        getStore().encode("packageName", packageName)
    }

    /**
     * 保存系统信息
     */
    fun saveSystemInfo() {
        val brand = Build.BRAND ?: "unknown"
        getMemoryCache()["brand"] = brand
        getStore().encode("brand", brand)
        
        val model = Build.MODEL ?: "unknown"
        getMemoryCache()["model"] = model
        getStore().encode("model", model)
        
        // "os" is always the constant "android" here.
        getMemoryCache()["os"] = "android"
        getStore().encode("os", "android")
        
        // osv is the numeric API level, for example 34 on Android 14.
        val osv = Build.VERSION.SDK_INT
        getMemoryCache()["osv"] = osv
        getStore().encode("osv", osv)
        
        val locale = getLocale()
        getMemoryCache()["locale"] = locale
        getStore().encode("locale", locale)
        
        val countryCode = getCountryCode()
        // This uses the device's default locale, not any account data, and is uppercased by
        // getCountryCode.
        getMemoryCache()["account_country_code"] = countryCode
        getStore().encode("account_country_code", countryCode)
    }
}
