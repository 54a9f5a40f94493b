/*
 * Picks a payload extractor from a lowercased brand string and pulls the push payload out of a
 * notification's extras bundle. fromBrand chooses the first entry whose brand text appears in the
 * given string. That entry's handle then returns the payload, or an empty string when none is
 * found.
 */
package top.brimetor.push.receiver

import android.os.Bundle
import logging.Logger
import org.json.JSONObject

/**
 * Maps the device brand to the handler that extracts the push payload
 * from the received bundle.
 */
enum class BrandHandler(private val brand: String) {

    XIAOMI("xiaomi") {
        override fun handle(extras: Bundle?): String {
            val obj = extras?.get("key_message")
            try {
                // When the extras carry a MiPushMessage, only the "e" object in its JSON content
                // is used, and an "e" that is absent or not an object gives "" without falling
                // back to the bundle.
                if (obj is com.xiaomi.mipush.sdk.MiPushMessage) {
                    val json = obj.content
                    // Null content becomes an empty string, which JSONObject rejects with an
                    // exception, so the catch below falls through to the bundle's "e" string.
                    val e = JSONObject(json ?: "").optJSONObject("e")
                    if (e != null) {
                        return e.toString()
                    }
                    return ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.tag("CFPushLog").log("小米解析数据异常：" + e.message)
            }
            return extras?.getString("e") ?: ""
        }
    },

    REDMI("redmi") {
        override fun handle(extras: Bundle?): String {
            val obj = extras?.get("key_message")
            try {
                if (obj is com.xiaomi.mipush.sdk.MiPushMessage) {
                    val json = obj.content
                    val e = JSONObject(json ?: "").optJSONObject("e")
                    if (e != null) {
                        return e.toString()
                    }
                    return ""
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.tag("CFPushLog").log("红米解析数据异常：" + e.message)
            }
            return extras?.getString("e") ?: ""
        }
    },

    OTHER("other") {
        override fun handle(extras: Bundle?): String {
            if (extras == null) return ""
            // A present "e" key wins even when its value is null, which gives "" rather than
            // falling back to "payload".
            return if (extras.containsKey("e")) {
                extras.getString("e") ?: ""
            } else {
                extras.getString("payload") ?: ""
            }
        }
    };

    abstract fun handle(extras: Bundle?): String

    companion object {
        fun fromBrand(brand: String): BrandHandler {
            // Entries are tried in declaration order. For example, "redmi" lacks "xiaomi" but
            // contains "redmi", giving REDMI, while "vivo" matches nothing and gets OTHER.
            return entries.firstOrNull { brand.contains(it.brand) } ?: OTHER
        }
    }
}
