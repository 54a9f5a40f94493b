/*
 * Wraps a batch of stored event records into one JSON object of the form {"events":[...]}, parsing
 * each UTF-8 byte array back into an object so the events are embedded as objects rather than
 * quoted as strings.
 */
package top.brimetor.cf_base_analysis.tech

import org.json.JSONArray
import org.json.JSONObject
import top.brimetor.cf_base_analysis.parseObject

/**
 * 事件批量JSON工具类
 * 
 * 提供将事件数据数组转换为JSON字符串的功能，
 * 用于批量上传事件数据时的JSON格式化
 */
internal object EventBatchJson {
    
    /**
     * 将字节数组数组转换为JSON字符串
     * 
     * @param data 事件数据数组
     * @return 格式化的JSON字符串
     */
    fun toEventsJson(data: Array<ByteArray>): String {
        return buildEventsJson(data)
    }

    /**
     * 构建事件JSON格式
     * 
     * 将事件字节数组转换为JSON对象结构，
     * 包含events数组
     * 
     * @param data 事件数据数组
     * @return 格式化的JSON字符串
     */
    private fun buildEventsJson(data: Array<ByteArray>): String {
        val root = JSONObject()
        val eventsArray = JSONArray()
        // Order is kept, so data[0] becomes events[0]; an empty array gives {"events":[]}.
        data.forEach { b ->
            val obj = String(b, Charsets.UTF_8).parseObject()
            eventsArray.put(obj)
        }
        root.put("events", eventsArray)
        return root.toString(0)
    }
}
