/*
 * Reports user-property updates through a persisted queue. Each update becomes a JSON record with
 * a random id and is appended to an MMKV-backed list, and flush pushes only the head of that list.
 * When the reporter confirms success, onReportSuccess removes the acknowledged records and flushes
 * again, so records go out one at a time in order.
 */
package top.brimetor.cf_base_analysis

import app.config.ManifestConfig
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import payload.PayloadProcessor
import storage.CfBaseMmkvPlugin
import java.nio.charset.Charset
import java.util.UUID

internal class ShuShuUserSetAnalysis : AnalysisProvider() {

    companion object Launcher {

        private var hasStart = false

        fun start() {
            if (hasStart) {
                return
            }
            ShuShuUserSetAnalysis().start()
            hasStart = true
        }
    }

    /**
     * The queue is stored here under queueKey as one JSON array string, so unsent records persist
     * across restarts.
     */
    private val store = CfBaseMmkvPlugin.mmkv("__userSet_data_store")

    private val queueKey = "data_list_queue_key"

    override fun getTag(): String {
        return "ShuShuUserSetAnalysis"
    }

    override fun getUrl(): String {
        return ManifestConfig.instance.getString("cf_base_analysis/shushu/user_url", "") ?: ""
    }

    override fun encodeData(data: Array<ByteArray>): JSONObject {
        val datas = JSONArray()
        data.forEach {
            val json = String(it).parseObject()
            // Unlike the event provider, the processed result, not the parsed record, goes into
            // datas.
            val record = PayloadProcessor.process(json)
            datas.put(record)
        }
        val result = JSONObject()
        result.put("datas", datas)
        return result
    }

    override fun onUserProperties(userID: String, args: Map<String, Any?>) {
        val migrateCall = (args["cf_analysis_migrate_switch"] as? Boolean) == true

        // The timestamp rules match the event provider: only a positive Long passes, or a
        // generated timestamp for migrate calls, and anything else is logged and dropped.
        val timestamp = when (val value = args["__timestamp__"]) {
            is Long -> value
            else -> null
        }.let { rawTimestamp ->
            if (migrateCall && (rawTimestamp == null || rawTimestamp <= 0L)) {
                CFAnalysisHelper.instance.nextTimestamp()
            } else {
                rawTimestamp
            }
        }
        if (timestamp == null || timestamp <= 0L) {
            Logger.tag(getTag()).info("\u7528\u6237\u5c5e\u6027\u8bbe\u7f6e\u4e0a\u62a5\u65f6\u95f4\u6233\u4e0d\u5408\u6cd5~~")
            return
        }
        val userArgs = args.toMutableMap().apply {
            remove("__timestamp__")
            remove("cf_analysis_migrate_switch")
            if (migrateCall || !containsKey("__seq_id")) {
                // Sequence ids here use "u" where the event provider uses "e".
                put("__seq_id", SeqIdManager.nextSeqId("u"))
            }
        }
        val data = JSONObject()
        // The id is a dashless lowercase UUID of 32 hex characters, which removeUploaded matches
        // against acknowledged ids.
        data.put("id", UUID.randomUUID().toString().replace("-", "").lowercase())
        data.put("biz", CFAnalysisHelper.instance.getBiz())
        data.put("account_id", userID)
        data.put("distinct_id", CFAnalysisHelper.instance.getDeviceId())
        data.put("timestamp", timestamp)
        data.put("properties", JSONObject(userArgs))
        val jsonString = data.toString(0)
        // The record is persisted before flush, so it stays queued when no reporter exists yet or
        // until its upload is acknowledged.
        enqueueRecord(jsonString)
        flush()
    }

    override fun onReportSuccess(ids: List<CharSequence>) {
        // After the acknowledged records are removed, the next head of the queue is pushed.
        val removeDataIDS = removeUploaded(ids.map { it.toString() })
        Logger.tag(getTag()).info("\u4e0a\u62a5\u6210\u529f\u5e76\u79fb\u9664\uff1a${removeDataIDS}")
        flush()
    }

    @Volatile
    private var lastPushed: String = ""

    fun flush() {
        if (getReporter() == null) {
            Logger.tag(getTag()).info("dpReporter \u8fd8\u6ca1\u6709\u6210\u529f\u521d\u59cb\u5316!!!")
            return
        }
        // Only the first queued record is considered, and an empty queue returns here.
        val record = loadQueue().firstOrNull().orEmpty()
        if (record.isEmpty()) {
            return
        }
        if (lastPushed == record) {
            Logger.tag(getTag()).info("\u4e1a\u52a1\u5c42\u5b58\u5728\u9891\u7e41\u8bbe\u7f6e\u76f8\u540c\u7684\u7528\u6237\u5c5e\u6027\u884c\u4e3a\uff01\uff01\uff01")
            return
        }
        lastPushed = record
        synchronized(this) {
            getReporter()!!.push(record.toByteArray(Charset.forName("utf-8")))
        }
    }

    // ========================= 队列持久化 =========================

    fun enqueueRecord(record: String) {
        // The whole array is loaded, extended and written back on each call.
        val current = loadQueue().toMutableList()
        current.add(record)
        saveQueue(current)
    }

    fun removeUploaded(ids: List<String>): List<String> {
        val current = loadQueue().toMutableList()
        if (current.isEmpty() || ids.isEmpty()) {
            return emptyList()
        }

        val removeIDs = ArrayList<String>()
        val iterator = current.iterator()
        while (iterator.hasNext()) {
            val record = iterator.next()
            val id = record.parseObject().optString("id")
            if (ids.contains(id)) {
                iterator.remove()
                removeIDs.add(id)
            }
        }
        saveQueue(current)
        // Only ids that were found are returned, so acknowledging [a, x] against the queue [a, b]
        // leaves [b] and returns [a].
        return removeIDs
    }

    fun loadQueue(): List<String> {
        // A missing key means an empty queue; otherwise the value is parsed as a JSON array of
        // record strings.
        val json = store.decodeString(queueKey, null) ?: return emptyList()
        val array = JSONArray(json)
        return ArrayList<String>(array.length()).apply {
            for (index in 0 until array.length()) {
                add(array.getString(index))
            }
        }
    }

    fun saveQueue(queue: List<String>): Boolean {
        // Returns MMKV's encode result, storing the list as compact JSON array text.
        return store.encode(queueKey, JSONArray(queue).toString(0))
    }
}
