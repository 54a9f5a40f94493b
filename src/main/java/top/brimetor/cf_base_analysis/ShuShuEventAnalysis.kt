/*
 * Turns user events into JSON records and pushes them to the reporter inherited from
 * AnalysisProvider, whose endpoint comes from the manifest key cf_base_analysis/shushu/event_url.
 * onUserEvent resolves a timestamp, strips control keys, assigns a sequence id and pushes the
 * record as UTF-8 bytes. encodeData later wraps batched records into {"datas": [...]}, after
 * handing each record's nested event to PayloadProcessor.
 */
package top.brimetor.cf_base_analysis

import app.config.ManifestConfig
import logging.Logger
import org.json.JSONArray
import org.json.JSONObject
import payload.PayloadProcessor
import java.nio.charset.Charset

internal class ShuShuEventAnalysis : AnalysisProvider() {

    companion object Launcher {
        private var hasStart = false

        fun start() {
            // Later calls return early, so this launcher starts only one provider.
            if (hasStart) {
                return
            }
            ShuShuEventAnalysis().start()
            hasStart = true
        }
    }

    override fun getTag(): String {
        return "ShuShuEventAnalysis"
    }

    override fun getUrl(): String {
        return ManifestConfig.instance.getString("cf_base_analysis/shushu/event_url", "") ?: ""
    }

    override fun encodeData(data: Array<ByteArray>): JSONObject {
        val datas = JSONArray()
        data.forEach {
            val json = String(it).parseObject()
            // Only the nested event object, or null when it is absent, goes to PayloadProcessor,
            // and its return value is unused. The parsed record object itself is what goes into
            // datas.
            PayloadProcessor.process(json.optJSONObject("event"))
            datas.put(json)
        }
        val result = JSONObject()
        result.put("datas", datas)
        return result
    }

    override fun onUserEvent(
        userID: String,
        name: String,
        args: Map<String, Any?>?
    ) {
        val migrateCall = (args?.get("cf_analysis_migrate_switch") as? Boolean) == true
        // Only a Long counts, so an Int 5 or a missing key gives null. A migrate call with a null
        // or non-positive value gets CFAnalysisHelper's next timestamp; any other call keeps the
        // raw value.
        val timestamp = when (val value = args?.get("__timestamp__")) {
            is Long -> value
            else -> null
        }.let { rawTimestamp ->
            if (migrateCall && (rawTimestamp == null || rawTimestamp <= 0L)) {
                CFAnalysisHelper.instance.nextTimestamp()
            } else {
                rawTimestamp
            }
        }
        // Non-migrate events without a positive Long timestamp are logged and dropped.
        if (timestamp == null || timestamp <= 0L) {
            Logger.tag(getTag()).info("\u4e8b\u4ef6\u57cb\u70b9\u4e0a\u62a5\u65f6\u95f4\u6233\u4e0d\u5408\u6cd5~~")
            return
        }
        val eventArgs = (args ?: emptyMap()).toMutableMap().apply {
            remove("__timestamp__")
            remove("cf_analysis_migrate_switch")
            // Migrate calls always get a fresh sequence id that replaces any given one, while
            // other calls keep a caller-supplied __seq_id.
            if (migrateCall || !containsKey("__seq_id")) {
                put("__seq_id", SeqIdManager.nextSeqId("e"))
            }
        }
        val data = JSONObject()
        data.put("biz", CFAnalysisHelper.instance.getBiz())
        data.put("account_id", userID)
        data.put("distinct_id", CFAnalysisHelper.instance.getDeviceId())
        data.put("timestamp", timestamp)

        val event = JSONObject()
        event.put("name", name)
        event.put("properties", JSONObject(eventArgs))
        data.put("event", event)
        val jsonString = data.toString(0)
        // toString(0) yields compact JSON, and nothing is pushed while getReporter() returns null.
        getReporter()?.push(jsonString.toByteArray(Charset.forName("utf-8")))
    }
}
