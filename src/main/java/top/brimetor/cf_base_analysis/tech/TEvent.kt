/*
 * Models one technical event and serializes it to the flat JSON record that DefaultTEventTracker
 * pushes to its reporter. Factory builds the app and device fields once into a cached base event,
 * then each createEvent copies it with the event name, a fresh global sequence number from
 * SeqIdManager, the current user id, device id and time, and the payload. The base event's empty
 * name and seqID of -1 make it invalid under isInvalid, so only copies made by createEvent pass.
 * ROM detection reads system properties by reflection and checks them in a fixed order, with
 * manufacturer checks as fallbacks.
 */
package top.brimetor.cf_base_analysis.tech

import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONObject
import top.brimetor.cf_base_analysis.CFAnalysisHelper
import top.brimetor.cf_base_analysis.SeqIdManager
import top.brimetor.cf_base_deviceinfo.DeviceInfo

/**
 * 技术事件（TEvent）数据实体
 *
 * 封装技术事件的完整信息，包括事件基本信息、应用信息、设备信息和自定义数据。
 * 提供构建、验证和序列化事件数据的功能。
 *
 * @param event 事件名称
 * @param seqID 事件序列号
 * @param appId 应用包名
 * @param appVer 应用版本名称
 * @param appVerCode 应用版本代码
 * @param deviceOs 操作系统版本信息
 * @param deviceRom 设备品牌和ROM信息
 * @param deviceCpu 设备CPU架构
 * @param deviceModel 设备型号
 * @param deviceId 设备标识
 * @param userId 用户ID
 * @param channel 渠道标识
 * @param timestamp 事件时间戳（毫秒）
 * @param payload 事件自定义数据
 */
data class TEvent(
    val event: String,
    val seqID: Long,
    val appId: String,
    val appVer: String,
    val appVerCode: Long,
    val deviceOs: String,
    val deviceRom: String,
    val deviceCpu: String,
    val deviceModel: String,
    val deviceId: String,
    val userId: String,
    val channel: String,
    val timestamp: Long,
    val payload: Map<String, Any>? = null
) {
    
    /**
     * 验证事件是否有效
     *
     * 检查事件名称不能为空，序列号必须有效
     *
     * @return true表示事件无效，false表示事件有效
     */
    fun isInvalid(): Boolean {
        // Blank includes whitespace-only names; a negative seqID marks the base template, since
        // ids from nextTtSeqId start at 1.
        return event.isBlank() || seqID < 0
    }

    /**
     * 将事件对象转换为JSON字符串
     *
     * 使用JSONObject构建事件数据结构
     *
     * @return 格式化的JSON字符串
     */
    fun toJsonString(): String {
        val obj = JSONObject()
        obj.put("event", event)
        // Numeric fields such as seq_id, app_ver_code and timestamp are written as JSON strings,
        // so seqID 42 becomes "42".
        obj.put("seq_id", seqID.toString())
        obj.put("app_id", appId)
        obj.put("app_ver", appVer)
        obj.put("app_ver_code", appVerCode.toString())
        obj.put("device_os", deviceOs)
        obj.put("device_rom", deviceRom)
        obj.put("device_cpu", deviceCpu)
        obj.put("device_model", deviceModel)
        obj.put("device_id", deviceId)
        obj.put("user_id", userId)
        obj.put("channel", channel)
        obj.put("timestamp", timestamp.toString())
        // A null payload omits the key and an empty map gives "payload":{}; every value is stored
        // as its toString() text, so a nested list or map appears as one string, not as JSON.
        if (payload != null) {
            val pj = JSONObject()
            payload.forEach { (k, v) -> pj.put(k, v.toString()) }
            obj.put("payload", pj)
        }
        return obj.toString(0)
    }

    /** TEvent工厂对象，用于创建事件实例 */
    object Factory {
        /** 缓存的基础事件对象 */
        private var baseEvent: TEvent? = null

        /**
         * 创建带事件参数的TEvent对象
         *
         * @param context Android上下文
         * @param event 事件名称
         * @param payload 事件自定义数据
         * @return 构建完成的TEvent实例
         */
        fun createEvent(context: Context, event: String, payload: Map<String, Any>?): TEvent {
            // Double-checked creation: the base is built once, under the Factory lock, from the
            // first caller's context and then reused for every later event, so app version, OS,
            // ROM, CPU, model and channel stay fixed for the process.
            val base = baseEvent ?: synchronized(this) {
                baseEvent ?: createBaseEvent(context).also { baseEvent = it }
            }
            // The counter advances once per created event and is kept in MMKV, so numbering
            // continues across restarts.
            val seqId = SeqIdManager.nextTtSeqId()

            // copy keeps the cached fields and replaces only the per-event ones; the base
            // deviceId, Build.FINGERPRINT, is always overwritten here by the helper's device id.
            return base.copy(
                event = event,
                seqID = seqId,
                userId = CFAnalysisHelper.instance.getUserId(),
                deviceId = CFAnalysisHelper.instance.getDeviceId(),
                timestamp = System.currentTimeMillis(),
                payload = payload
            )
        }

        /**
         * 获取应用版本信息
         *
         * @param context Android上下文
         * @return Pair<版本名称, 版本代码>
         */
        private fun getAppVersion(context: Context): Pair<String, Long> {
            // Flag 0 requests only basic package info; a null versionName becomes "", API 28 and
            // later use longVersionCode, and older releases widen the int versionCode.
            return context.packageManager.getPackageInfo(context.packageName, 0).let { pi ->
                (pi.versionName ?: "") to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pi.longVersionCode
                } else {
                    @Suppress("DEPRECATION") pi.versionCode.toLong()
                }
            }
        }

        /**
         * 获取设备品牌和ROM信息
         *
         * 根据系统属性判断设备的ROM类型
         *
         * @return 格式化的品牌和ROM信息字符串
         */
        private fun getDeviceBrandAndRom(): String {
            val brand = Build.MANUFACTURER.let { m ->
                if (m.isNotEmpty()) {
                    // Only the first character is uppercased, so "samsung" becomes "Samsung"; an
                    // empty manufacturer stays empty.
                    m.replaceFirstChar { it.uppercase(Locale.ROOT) }
                } else m
            }

            // The first match wins, so property checks outrank the manufacturer fallbacks: an OPPO
            // device without the opporom property still maps to ColorOS, and a Samsung device with
            // none of the listed properties gives "Samsung/OneUI".
            val romType = when {
                isMiuiRom() -> "MIUI"
                isEmuiRom() -> "EMUI"
                isFlymeRom() -> "Flyme"
                isColorOsRom() -> "ColorOS"
                isOppoManufacturer() -> "ColorOS"
                isVivoDevice() -> "Funtouch"
                isSamsungDevice() -> "OneUI"
                else -> "AOSP"
            }

            return "$brand/$romType"
        }

        /**
         * 获取系统属性值
         *
         * 通过反射调用SystemProperties.get()方法获取系统属性
         *
         * @param key 系统属性键
         * @param def 默认值
         * @return 系统属性值或默认值
         */
        private fun getSystemProperty(key: String, def: String = ""): String {
            // Calls the static SystemProperties.get(String) through reflection with a null
            // receiver; any exception, or a null or non-String result, yields def, and the ROM
            // checks treat the default "" as absent.
            return try {
                val clazz = Class.forName("android.os.SystemProperties")
                val method = clazz.getMethod("get", String::class.java)
                (method.invoke(null, key) as? String) ?: def
            } catch (e: Exception) { def }
        }

        /**
         * 获取操作系统版本信息
         *
         * @return 格式化的操作系统版本字符串
         */
        private fun getOsVersion(): String {
            // API 30 and later use RELEASE_OR_CODENAME; release 13 at level 33 gives "Android 13,
            // level 33".
            return "Android " +
                    "${if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Build.VERSION.RELEASE_OR_CODENAME else Build.VERSION.RELEASE}, " +
                    "level ${Build.VERSION.SDK_INT}"
        }

        // ******************** ROM类型判断方法 ********************

        /**
         * 判断是否为ColorOS系统
         *
         * @return true表示是ColorOS系统
         */
        private fun isColorOsRom(): Boolean {
            return getSystemProperty("ro.build.version.opporom").isNotEmpty()
        }

        /**
         * 判断是否为EMUI系统
         *
         * @return true表示是EMUI系统
         */
        private fun isEmuiRom(): Boolean {
            return getSystemProperty("ro.build.version.emui").isNotEmpty()
        }

        /**
         * 判断是否为Flyme系统
         *
         * @return true表示是Flyme系统
         */
        private fun isFlymeRom(): Boolean {
            // Flyme is also recognized from the build display string when the property is empty.
            return getSystemProperty("ro.flyme.version.incremental").isNotEmpty() ||
                    Build.DISPLAY.contains("Flyme", ignoreCase = true)
        }

        /**
         * 判断是否为MIUI系统
         *
         * @return true表示是MIUI系统
         */
        private fun isMiuiRom(): Boolean {
            return getSystemProperty("ro.miui.ui.version.name").isNotEmpty()
        }

        // ******************** 设备制造商判断方法 ********************

        /**
         * 判断是否为三星设备
         *
         * @return true表示是三星设备
         */
        private fun isSamsungDevice(): Boolean {
            // The manufacturer checks compare whole names ignoring case, so "Samsung" and
            // "SAMSUNG" both match.
            return Build.MANUFACTURER.equals("samsung", ignoreCase = true)
        }

        /**
         * 判断是否为OPPO设备
         *
         * @return true表示是OPPO设备
         */
        private fun isOppoManufacturer(): Boolean {
            return Build.MANUFACTURER.equals("oppo", ignoreCase = true)
        }

        /**
         * 判断是否为VIVO设备
         *
         * @return true表示是VIVO设备
         */
        private fun isVivoDevice(): Boolean {
            return Build.MANUFACTURER.equals("vivo", ignoreCase = true)
        }

        /**
         * 创建基础TEvent对象
         *
         * 包含设备、应用等基础信息，事件特定字段留空
         *
         * @param context Android上下文
         * @return 构建的基础TEvent实例
         */
        private fun createBaseEvent(context: Context): TEvent {
            val (appVersion, appVersionCode) = getAppVersion(context)
            val packageName = context.packageName
            // Fields that createEvent replaces get placeholders here: an empty name and user id,
            // seqID -1, Build.FINGERPRINT as device id and the creation time as timestamp; an
            // empty ABI list gives "unknown" and a null channel gives "".
            return TEvent(
                event = "",
                seqID = -1,
                appId = packageName,
                appVer = appVersion,
                appVerCode = appVersionCode,
                deviceOs = getOsVersion(),
                deviceRom = getDeviceBrandAndRom(),
                deviceCpu = Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown",
                deviceModel = Build.MODEL,
                deviceId = Build.FINGERPRINT,
                userId = "",
                channel = DeviceInfo.instance.getFrom() ?: "",
                timestamp = System.currentTimeMillis(),
            )
        }
    }
}
