/*
 * Hands out persisted, steadily increasing Long counters from two MMKV stores: nextSeqId keeps one
 * counter per prefix combined with the app and device parts, and nextTtSeqId keeps a single global
 * counter. Both methods are @Synchronized on this same object, so one thread's read, increment and
 * write cannot interleave with another's. The stores and key parts are opened or fetched lazily on
 * first use and then cached for the life of the process.
 */
package top.brimetor.cf_base_analysis

import com.tencent.mmkv.MMKV
import logging.Logger
import storage.CfBaseMmkvPlugin
import top.brimetor.cf_base_deviceinfo.DeviceInfo

/**
 * 序列号管理器
 *
 * 管理两组独立的序列号：
 * 1. 自定义埋点序列号（基于前缀+app+设备维度递增）
 * 2. 技术事件序列号（基于全局递增）
 *
 * 线程安全的序列号生成实现
 */
internal object SeqIdManager {

    /**
     * 首个键部分：应用标识
     * 延迟初始化
     */
    private val appKeyPart: String by lazy { fetchAppKey() }

    /**
     * 第二个键部分：设备标识
     * 延迟初始化
     */
    private val deviceKeyPart: String by lazy { fetchDeviceKey() }

    /**
     * 技术事件序列号存储
     * 用于生成全局递增的技术事件序列号
     */
    private val analysisSeqIdStore: MMKV by lazy { openAnalysisSeqIdStore() }

    /**
     * 自定义埋点序列号存储
     * 用于生成基于前缀+应用+设备维度的序列号
     */
    private val seqIdStore: MMKV by lazy { openSeqIdStore() }

    // ******************** 键值生成方法 ********************

    /**
     * 获取应用标识
     *
     * @return 应用的业务ID
     */
    private fun fetchAppKey(): String = CFAnalysisHelper.instance.getBiz()

    /**
     * 获取设备标识
     *
     * @return 设备ID，若未找到则返回空字符串
     */
    private fun fetchDeviceKey(): String = DeviceInfo.instance.getStoredDeviceId() ?: ""

    // ******************** MMKV存储实例 ********************

    /**
     * 打开技术事件序列号存储实例
     *
     * @return MMKV实例
     */
    private fun openAnalysisSeqIdStore(): MMKV = CfBaseMmkvPlugin.instance.openMmkv("__analysis_seq_ids")

    /**
     * 打开自定义埋点序列号存储实例
     *
     * @return MMKV实例
     */
    private fun openSeqIdStore(): MMKV = CfBaseMmkvPlugin.instance.openMmkv("seq_ids_store")

    // ******************** 序列号生成方法 ********************

    /**
     * 获取下一个自定义埋点序列号
     * 基于前缀+应用标识+设备标识的组合键生成递增序列号
     *
     * @param prefix 序列号前缀
     * @return 下一个序列号
     */
    @Synchronized
    fun nextSeqId(prefix: String): Long {
        // An empty prefix returns 0 and leaves the store untouched; real ids start at 1, so 0
        // never collides with a stored id.
        if (prefix.isEmpty()) {
            Logger.tag("cf_base_analysis").warn("获取 __seq_id 前缀不能为空~~")
            return 0
        }
        val key = buildSeqIdKey(prefix = prefix)
        // A missing key decodes as 0, so the first id for a key is 1; a key already holding 4
        // yields 5, and 5 is written back before returning.
        val latestId = seqIdStore.decodeLong(key, 0L)
        val newId = latestId + 1
        seqIdStore.encode(key, newId)
        return newId
    }

    /**
     * 获取下一个技术事件序列号
     * 基于全局递增生成技术事件序列号
     *
     * @return 下一个技术事件序列号
     */
    @Synchronized
    fun nextTtSeqId(): Long {
        // A separate store with one fixed key makes this a single counter shared by all technical
        // events, independent of any prefix, app or device.
        val latestId = analysisSeqIdStore.decodeLong("tt_seq_id", 0L)
        val newId = latestId + 1
        analysisSeqIdStore.encode("tt_seq_id", newId)
        return newId
    }

    /**
     * 构建序列号存储键
     * 组合前缀、应用标识和设备标识生成唯一键
     *
     * @param prefix 序列号前缀
     * @return 构建的存储键
     */
    private fun buildSeqIdKey(prefix: String): String {
        // With no stored device id the device part is empty, so prefix "ev" with app part "a"
        // gives "ev_a_"; since both parts are lazy, the key stays fixed for the process even if a
        // device id is stored later.
        return "${prefix}_${appKeyPart}_${deviceKeyPart}"
    }
}
